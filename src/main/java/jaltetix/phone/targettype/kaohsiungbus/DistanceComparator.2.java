package jaltetix.phone.targettype.kaohsiungbus;

import java.util.Comparator;
import java.util.Map;

final class DistanceComparator implements Comparator<Map<String,Object>>{
	final KaohsiungBusStopFragment fragment;
	DistanceComparator(KaohsiungBusStopFragment targetFragment) {
	  fragment = targetFragment;
     }
public int compare(Map<String,Object> map1, Map<String,Object> map2) {
    double num1 = Double.parseDouble(map1.get("distance").toString());
    double num2 = Double.parseDouble(map2.get("distance").toString());
    return Double.compare(num1,num2);
}
}

/*
 * Sorts map entries in ascending order of their "distance" value, read as a number.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import java.util.Comparator;
import java.util.Map;

final class DistanceComparator implements Comparator<Object> {
    FoodsListFragment fragment;
    KaohsiungBusStopFragment stopFragment;

    DistanceComparator(FoodsListFragment targetListfragment)
    {
      fragment = targetListfragment;
    }

    DistanceComparator(KaohsiungBusStopFragment targetFragment) {
      stopFragment = targetFragment;
    }

    @Override
    public final int compare(Object obj1, Object obj2)
    {
        Map<String, Object> map1 = ((Map)obj1);
        Map<String, Object> map2 = ((Map)obj2);
        // Each map needs a non-null "distance" whose text parses as a double; comparing numbers,
        // not strings, puts "9.5" before "12".
        return Double.compare(Double.parseDouble(map1.get("distance").toString()), Double.parseDouble(map2.get("distance").toString()));
    }
}

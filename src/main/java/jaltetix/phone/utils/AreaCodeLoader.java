package jaltetix.phone.utils;

import android.content.Context;

import b.u;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AreaCodeLoader {

    public List<String> groupNames;
    public List<List<String>> cityGroups;

    private Context context;

    public AreaCodeLoader(Context context) {
        this.context = context;
        loadAreaCodes();
    }

    private void loadAreaCodes() {
        String filepath = FileUtils.getDataDirPath(context) + "area_code_data.xls";
        File file = new File(filepath);

        try {
            b.q ws0 = b.t.a(file, new u()).a();
            int rows = ws0.a();

            groupNames = new ArrayList<>();
            cityGroups = new ArrayList<>();

            String lastGroupName = null;
            List<String> onegroup = null;

            for (int r = 1; r < rows; r++) {
                String groupName = ws0.a(0, r).d();
                String cityName = ws0.a(1, r).d();
                String cityCode = ws0.a(2, r).d();
                String formattedCityName = cityName + "(" + cityCode + ")";

                if (lastGroupName == null || (lastGroupName != null && !lastGroupName.equals(groupName))) {
                    lastGroupName = groupName;
                    if (onegroup != null) cityGroups.add(onegroup);
                    onegroup = new ArrayList<String>();
                    groupNames.add(groupName);
                }
                onegroup.add(formattedCityName);
            }
            if (onegroup != null) cityGroups.add(onegroup);
        } catch (b.c.a.c_2 e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

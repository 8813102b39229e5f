/*
 * Loads the area-code spreadsheet from the app's data directory once, in the constructor. It
 * exposes the data as two parallel public lists: groupNames[i] names the group whose formatted
 * cities are in cityGroups.get(i). Rows join a group only while consecutive rows share the same
 * group name, so a name that reappears later starts a second group.
 */
package jaltetix.phone.utils;

import android.content.Context;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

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
            Sheet ws0 = Workbook.getWorkbook(file, new WorkbookSettings()).getSheet(0);
            int rows = ws0.getRows();

            groupNames = new ArrayList<>();
            cityGroups = new ArrayList<>();

            String lastGroupName = null;
            List<String> onegroup = null;

            // Row 0 is skipped as a header; columns 0, 1 and 2 hold group, city name and code.
            for (int r = 1; r < rows; r++) {
                String groupName = ws0.getCell(0, r).getContents();
                String cityName = ws0.getCell(1, r).getContents();
                String cityCode = ws0.getCell(2, r).getContents();
                String formattedCityName = cityName + "(" + cityCode + ")";

                // A new group opens on the first row or when the name changes. For example, rows
                // (A,X,01), (A,Y,02), (B,Z,03) give groupNames [A,B] and cityGroups
                // [[X(01),Y(02)],[Z(03)]].
                if (lastGroupName == null || (lastGroupName != null && !lastGroupName.equals(groupName))) {
                    lastGroupName = groupName;
                    if (onegroup != null) cityGroups.add(onegroup);
                    onegroup = new ArrayList<String>();
                    groupNames.add(groupName);
                }
                onegroup.add(formattedCityName);
            }
            // The last open group is added here because the loop only stores a group when the next
            // one begins.
            if (onegroup != null) cityGroups.add(onegroup);
        } catch (BiffException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

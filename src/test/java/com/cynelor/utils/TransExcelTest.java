package com.cynelor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Writes a workbook, runs both TransExcel exports and checks the CSVs they write. The files are
 * removed in finally, so a failure leaves nothing for the next run.
 */
public class TransExcelTest {

    // on Linux the paths that TransExcel names are single files in the working folder
    private static final File WORKBOOK = new File("E:\\logs\\0513\\gb3.xlsx");
    private static final File LIST_CSV = new File("E:\\logs\\0513\\gb3.csv");
    private static final File MAP_CSV = new File("E:\\logs\\0513\\gb3-map.csv");

    @Test
    public void writesEveryGroupOfEveryType() throws Exception {
        // Columns are type, attribute, two blank cells, property name and value. Rows with the
        // same first two cells form one group. The all-blank row must produce no output line.
        String[][] rows = {
                {"人员", "姓名", "", "", "中文名称", "姓名"},
                {"人员", "姓名", "", "", "英文名称", "name"},
                {"人员", "性别", "", "", "中文名称", "性别"},
                {"", "", "", "", "", ""},
                {"机构", "机构名称", "", "", "中文名称", "机构名称"},
                {"机构", "机构代码", "", "", "中文名称", "机构代码"},
                {"机构", "机构代码", "", "", "数据类型", "字符型"},
        };
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(WORKBOOK)) {
            XSSFSheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // a blank cell is left out, as in a sheet that was never filled there
                    if (!rows[i][j].isEmpty()) row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }
        try {
            new TransExcel().getByList();
            new TransExcel().getByMap();
            // getByList writes one line per group: type, attribute, then the group's values in
            // sheet order, joined by ", ". For example, two rows of 人员/姓名 give "人员, 姓名, 姓名, name".
            assertEquals(List.of("人员, 姓名, 姓名, name", "人员, 性别, 性别", "机构, 机构名称, 机构名称", "机构, 机构代码, 机构代码, 字符型"),
                    Files.readAllLines(LIST_CSV.toPath(), Charset.defaultCharset()));

            // Header plus one row per group: 4 groups give 5 lines. Column order depends on the
            // property names, so cells are found through the header.
            List<String> lines = Files.readAllLines(MAP_CSV.toPath(), Charset.defaultCharset());
            assertEquals(5, lines.size());
            String[] header = lines.get(0).split(",");
            String[] last = lines.get(4).split(",");
            assertEquals(List.of("类别", "属性", "中文名称"), List.of(header).subList(0, 3));
            assertEquals("人员,姓名,姓名", lines.get(1).substring(0, "人员,姓名,姓名".length()));
            assertEquals("name", lines.get(1).split(",")[List.of(header).indexOf("英文名称")]);
            assertEquals("人员,性别,性别", lines.get(2).substring(0, "人员,性别,性别".length()));
            assertEquals(List.of("机构", "机构代码", "机构代码"), List.of(last).subList(0, 3));
            assertEquals("字符型", last[List.of(header).indexOf("数据类型")]);
        } finally {
            WORKBOOK.delete();
            LIST_CSV.delete();
            MAP_CSV.delete();
        }
    }
}

package com.cynelor.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Converts the first sheet of a fixed workbook into CSV text, grouping consecutive rows by column
 * 0 (type) and column 1 (attribute), both compared case-insensitively.
 */
public class TransExcel {

    @Test
    public void getByList() throws Exception {

        List<String> list = new ArrayList<>();
        File file = new File("E:\\logs\\0513\\gb3.xlsx");
        FileInputStream fip = new FileInputStream(file);
        if (file.isFile() && file.exists())
            System.out.println("openworkbook.xlsx file open successfully.");
        else
            System.out.println("Error to open openworkbook.xlsx file.");
        BufferedWriter bufw = new BufferedWriter(new FileWriter(new File("E:\\logs\\0513\\gb3.csv")));

        XSSFWorkbook workbook = new XSSFWorkbook(fip);
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> iterator = sheet.rowIterator();
        Row row = null;
        String type = "";
        String pretype = "";
        String content = "";
        String precontent = "";
        while (iterator.hasNext()) {

            row = iterator.next();
            // Forcing every read cell to STRING makes numeric cells print as typed text rather
            // than as doubles (12, not 12.0). Cells 1 to 5 are created blank when missing, so the
            // toString calls below never meet a null.
            if (row.getCell(0) != null) row.getCell(0).setCellType(CellType.STRING);
            row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(2, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(3, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(4, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(5, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            // Rows with no column-0 cell are skipped entirely and never close the current group.
            if (row.getCell(0) != null) {
                type = row.getCell(0).toString();

                // pretype starts as "", so the first row with a non-blank type opens a new group.
                // The writeList on the still-empty list writes nothing.
                if(pretype.equalsIgnoreCase(type)){
                    content = row.getCell(1).toString();
                    if(precontent.equalsIgnoreCase(content)){
                        // Each further row of the same group adds only its column-5 value. A group
                        // of three rows gives: type, attribute, v1, v2, v3.
                        String cell = getContent(row.getCell(5).toString());
                        list.add(cell);
                    }else{
                        writeList(bufw, list);
                        list.clear();
                        list.add(type);
                        list.add(content);
                        String cell = getContent(row.getCell(5).toString());
                        list.add(cell);
                        precontent = content;
                    }
                }else{
                    writeList(bufw, list);
                    list.clear();
                    list.add(type);
                    content = row.getCell(1).toString();
                    precontent = content;
                    list.add(content);
                    list.add(getContent(row.getCell(5).toString()));
                    pretype = type;
                }
            }
        }
        // Flushes the last group, which no later row closes.
        writeList(bufw, list);
        bufw.close();
    }

    private void writeList(BufferedWriter bufw, List<String> list) throws Exception {
        if (!list.isEmpty()) {
            System.out.println(list);
            // Joins with ", " through List.toString and strips every square bracket, including any
            // inside the cell text. Values are not quoted, so a comma inside a value splits it.
            bufw.write(new String(list.toString().replaceAll("\\[","").replaceAll("]","").getBytes("UTF-8"),"UTF-8"));
            bufw.newLine();
        }
    }

    @Test
    public void getByMap() throws Exception {

        // initMap's empty defaults are removed by the clear at the first group, so they never
        // reach the output.
        Map map = initMap();
        String name = "gb3";
        File file = new File("E:\\logs\\0513\\" + name + ".xlsx");
        FileInputStream fip = new FileInputStream(file);
        if (file.isFile() && file.exists())
            System.out.println("openworkbook.xlsx file open successfully.");
        else
            System.out.println("Error to open openworkbook.xlsx file.");
        BufferedWriter bufw = new BufferedWriter(new FileWriter(new File("E:\\logs\\0513\\" + name + "-map.csv")));

        XSSFWorkbook workbook = new XSSFWorkbook(fip);
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> iterator = sheet.rowIterator();
        Row row = null;
        String type = "";
        String pretype = "";
        String content = "";
        String precontent = "";
        bufw.write(printHeader());
        while (iterator.hasNext()) {
            row = iterator.next();
            if (row.getCell(0) != null) row.getCell(0).setCellType(CellType.STRING);
            row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(2, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(3, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(4, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            row.getCell(5, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellType(CellType.STRING);
            if (row.getCell(0) != null) {
                type = row.getCell(0).toString();

                if(pretype.equalsIgnoreCase(type)){
                    content = row.getCell(1).toString();
                    if(precontent.equalsIgnoreCase(content)){
                        // Column 4 names the output column and column 5 gives its value. A later
                        // row with the same key replaces the earlier value.
                        map.put(getContent(row.getCell(4).toString()),getContent(row.getCell(5).toString()));
                    }else{
                        bufw.write(smartPrintMap(map));
                        // After clear, columns a group does not set are absent, so smartPrintMap
                        // writes them as the text null.
                        map.clear();
                        map.put("类别",type);
                        map.put("属性",content);
                        map.put(getContent(row.getCell(4).toString()),getContent(row.getCell(5).toString()));
                        precontent = content;
                    }
                }else{
                    // Skips writing before the first group.
                    if (!pretype.isEmpty()) bufw.write(smartPrintMap(map));
                    map.clear();
                    map.put("类别",type);
                    content = row.getCell(1).toString();
                    precontent = content;
                    map.put("属性",content);
                    map.put(getContent(row.getCell(4).toString()),getContent(row.getCell(5).toString()));
                    pretype = type;
                }
            }
        }
        if (!pretype.isEmpty()) bufw.write(smartPrintMap(map));
        bufw.close();
    }

    /**
     * Column order must match the array in smartPrintMap, or values land under the wrong header.
     * Every field, including the last, is followed by a comma.
     */
    private String printHeader(){
        StringBuilder sb = new StringBuilder();
        String[] columns = new String[]{"类别","属性",  "中文名称",  "内部标识符",  "定义",	 "对象类词", "特性词", "表示词",	"数据类型",	"数据格式",	"值域",	 "同义名称",	"关系",	"计量单位",	"备注",	"英文名称",	"中文全拼"};

        for (int i = 0; i < columns.length; i++) {
            System.out.print(columns[i] + ",");
            sb.append(columns[i] + ",");
        }
        sb.append("\n");
        System.out.println();
        return sb.toString();
    }

    @Test
    public void testMap(){
        Map<String,String> map = new TreeMap<>();
        map.put("a","1");
        map.put("b","2");
        map.put("c","3");
        map.put("d","4");
        map.put("e","5");
        map.put("f","6");


        for (Map.Entry<String, String> entry : map.entrySet()) {
            String mapKey = entry.getKey();
            String mapValue = entry.getValue();

            System.out.println(mapKey+":"+mapValue);
        }
        map.clear();
        System.out.println(map.size());


    }
    /**
     * Looks keys up in the fixed column order. Map keys not in this list are dropped from the
     * line.
     */
    private String smartPrintMap(Map<String ,String> map){
        StringBuilder sb = new StringBuilder();
        String[] columns = new String[]{"类别","属性","中文名称",  "内部标识符",  "定义",	 "对象类词", "特性词", "表示词",	"数据类型",	"数据格式",	"值域",	 "同义名称",	"关系",	"计量单位",	"备注",	"英文名称",	"中文全拼"};
        for (int i = 0; i < columns.length; i++) {
            System.out.print(map.get(columns[i]) + ",");
            sb.append(map.get(columns[i]) + ",");
        }
        sb.append("\n");
        System.out.println();
        return sb.toString();
    }

    private Map<String,String> initMap(){
        Map<String ,String> map = new TreeMap<>();
        String[] columns = new String[]{"中文名称",  "内部标识符",  "定义",	 "对象类词", "特性词", "表示词",	"数据类型",	"数据格式",	"值域",	 "同义名称",	"关系",	"计量单位",	"备注",	"英文名称",	"中文全拼"};

        for (int i = 0; i < columns.length; i++) {
            map.put(columns[i],"");
        }
        map.put("类别","");
        map.put("属性","");
        return map;
    }

    /**
     * Returns its argument unchanged.
     */
    private String getContent(String cell){
        return cell;
    }

}

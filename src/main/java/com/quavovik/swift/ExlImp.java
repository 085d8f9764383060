/*
 * Reads legacy .xls workbooks through Apache POI HSSF into rows of cell text, and its main loads
 * tag rows from such a sheet into the tfi table. The path overload checks that the file exists,
 * opens it and delegates to the stream overload. The stream overload walks every sheet, skips each
 * sheet's first row as a header, and concatenates the remaining rows of all sheets in sheet order.
 * main keeps only rows whose first cell looks like a tag and inserts them in a single transaction.
 */
package com.quavovik.swift;

import com.quavovik.db.DBConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * <p>
 * 文件： ExlImp.java
 * </p>
 * <p>
 * 描述：用于将 excel数据实现数据库表中 单元格为一行
 * </p>
 *
 */
public class ExlImp {
    /**
     * <p>
     * 描述：从流中读取 excel 数据
     * </p>
     *
     * @param ins 输入流
     * @return 读取到的行；出错时返回出错前已读取的行
     */
    public static List<String[]> getRecordsFromExl(InputStream ins) {


        // These start as null so that lst can be returned from outside the try; if the workbook
        // cannot be built, lst is still null and the caller gets null rather than an empty list.
        POIFSFileSystem fs=null;
        HSSFWorkbook workBook=null;
        List<String[]> lst = null;
        try {
            fs = new POIFSFileSystem(ins);
            workBook = new HSSFWorkbook(fs);//找到工作簿
            int sheetCount = workBook.getNumberOfSheets();

            lst = new ArrayList<String[]>();
            System.out.println("表格表数：" + sheetCount);
            for (int i = 0; i < sheetCount; i++) {//遍历表格
                HSSFSheet sheet = workBook.getSheetAt(i);//找到第几个表
                // getLastRowNum is a zero-based index, so the loop's <= bound includes the last
                // row; a sheet holding only a header row gives 0 and adds nothing.
                int lastRowNum = sheet.getLastRowNum();//最后一行下标

                for (int j = 1; j <= lastRowNum; j++) {//遍历行  j=1跳过表头
                    // Rows absent from the file come back as null and are skipped, so list
                    // positions do not match sheet row numbers.
                    HSSFRow row = sheet.getRow(j);//找到该行
                    if (row != null) {//如果不为空
                        // POI reports the last cell number as one past the last cell index, so it
                        // serves directly as the array length.
                        int columnCount = row.getLastCellNum();
                        String[] fields = new String[columnCount];//单元格数

                        for (int m = 0; m < columnCount; m++) {//遍列单元格
                            HSSFCell cell = row.getCell(m);
                            // A missing cell becomes "", which keeps every value in the array
                            // position of its column.
                            String cellText = cell == null ? "" : cell.toString();
                            fields[m] = cellText;
                        }
                        lst.add(fields);
                    }

                }
            }

            return lst;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an exception, which is printed, the caller gets the rows gathered so far.
        return lst;
    }


    /**
     * <p>
     * 描述：从文件中读出 excel 数据
     * </p>
     *
     * @param path 文件路径
     * @return List<String[]>
     */
    public static List<String[]> getRecordsFromExl(String path) {
        // A missing file gives null, not an empty list.
        File filPth = new File(path);
        if (!filPth.exists()) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(filPth);
            return getRecordsFromExl(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    public static void main(String[] args) throws ClassNotFoundException, SQLException {
        List<String[]> lst = ExlImp.getRecordsFromExl("C:\\Documents and Settings\\appuser\\桌面\\报文格式\\栏位格式导入.xls");

        // 导入数据库
        Connection conn = DBConnection.getConnection();
        PreparedStatement pstmt = null;
        try {
        String sql = "insert into tfi(inr,tag,ptn,dsp) values(?,?,?,?)";
        pstmt = conn.prepareStatement(sql);
        // With autocommit off, all inserts become visible together at the commit; if an exception
        // escapes the loop, nothing is committed and the finally block still closes the
        // connection.
        conn.setAutoCommit(false);

        for (int i = 0; i < lst.size(); i++) {
            String[] arr = lst.get(i);
            //去除回车
            String tagNam = arr[0].replaceAll("\\r|\\n| ", "").trim();
            // Accepts two digits plus at most one word character, such as "20" or "32A"; header or
            // note rows fail the match and are skipped.
            if (tagNam.matches("\\d{2}\\w?")) {
                System.out.println(tagNam);
                // The key is the row's list index padded to eight digits, for example i=7 gives
                // "00000007"; skipped rows still advance i, so keys can have gaps but stay unique
                // within one run.
                pstmt.setString(1, String.format("%08d", i));
                pstmt.setString(2, tagNam);
                pstmt.setString(3, arr[1]);
                pstmt.setString(4, arr[2]);
                pstmt.executeUpdate();
            }
        }
        conn.commit();
        } finally {
            // The nested finally closes the connection even when closing the statement throws.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } finally {
                conn.close();
            }
        }

    }
}

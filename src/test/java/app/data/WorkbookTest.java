/*
 * Round-trips a workbook built through the Sheet and Row calls. Each part of the written zip must
 * parse as XML, its content types, cells, merges and styles are matched as text, and reading the
 * file back must restore strings, numbers and the formula. A second test builds a package by hand
 * and checks that the reader follows relationships, joins shared strings and types cells by their
 * style.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The .xlsx that every spreadsheet export writes, and the reading that the import rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class WorkbookTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesValidXlsxAndReadsItBack() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addSheet();
        sheet.addTitleRow("Hours & visits");
        sheet.addColumn(19.2f).hidden = true;
        // The header goes on row 3, so the next rows become 4, 5 and 6; the B4 to B6 asserts below
        // rely on that.
        sheet.addRowAt(3).setCellText(1, "Hours").style = sheet.getHeaderStyle();
        sheet.addRowAfterLast().addIntCell(1, 2);
        sheet.addRowAfterLast().addDoubleCell(1, 3.5);
        Workbook.Sheet.Row total = sheet.addRowAfterLast();
        // total.index - 1 is 5, so the sum covers rows 4 to 5 and yields SUM(B4:B5).
        total.addSumCell(1, 4, total.index - 1).style = sheet.getBoldBorderStyle();
        // Columns 0 to 2 of row 1 give the range A1:C1.
        sheet.mergeCells(0, 1, 2, 1);
        File file = folder.newFile("report.xlsx");
        book.write(file);

        ZipFile zip = new ZipFile(file);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            // Every part must be well-formed XML.
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(zip.getInputStream(e.nextElement()), null);
            // Reading each part to its end makes any malformed part throw and fail the test.
            while (xml.next() != XmlPullParser.END_DOCUMENT) { }
        }
        String types = text(zip, "[Content_Types].xml");
        assertTrue(types.contains("PartName=\"/xl/worksheets/sheet1.xml\""));
        // Whitespace between tags is dropped so the checks do not depend on indentation.
        String xml = text(zip, "xl/worksheets/sheet1.xml").replaceAll(">\\s+<", "><");
        assertTrue(xml.contains("<col min=\"1\" max=\"1\" width=\"19.2\" customWidth=\"1\" hidden=\"1\"/>"));
        // The ampersand must come out escaped, and the text must be kept with xml:space preserve.
        assertTrue(xml.contains("<c r=\"A1\" s=\"1\" t=\"inlineStr\"><is><t xml:space=\"preserve\">Hours &amp; visits</t>"));
        assertTrue(xml.contains("<c r=\"B5\"><v>3.5</v></c>"));
        assertTrue(xml.contains("<c r=\"B6\" s=\"3\"><f>SUM(B4:B5)</f></c>"));
        assertTrue(xml.contains("<mergeCell ref=\"A1:C1\"/>"));
        String styles = text(zip, "xl/styles.xml").replaceAll(">\\s+<", "><");
        assertTrue(styles.contains("<fonts count=\"3\"><font><sz val=\"11\"/><name val=\"Calibri\"/></font>"
                + "<font><b/><sz val=\"14\"/>"));
        assertTrue(styles.contains("<fgColor rgb=\"FFD9E5FA\"/>"));
        assertTrue(styles.contains("<left style=\"thin\">"));
        assertTrue(styles.contains("<alignment horizontal=\"center\" vertical=\"center\" wrapText=\"1\"/>"));
        zip.close();

        Workbook back = new Workbook();
        assertTrue(back.read(file.getPath()));
        Workbook.Sheet read = back.findSheet(1);
        assertEquals("Hours & visits", read.findRow(1).getString(0, ""));
        assertEquals(2, read.findRow(4).getInt(1, 0));
        // The double reads back as its text form.
        assertEquals("3.5", read.findRow(5).getString(1, ""));
        assertEquals("SUM(B4:B5)", read.findRow(6).findCell(1).formula);
        // The expected 6 equals the sum row's number.
        assertEquals(6, read.rowCount());
    }

    @Test
    public void readsSharedStringsAndDatesOfAnOrdinaryXlsx() throws Exception {
        File file = folder.newFile("other.xlsx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The sheet is reached through rId7 and an absolute Target, not the sheet1.xml name the
        // writer uses, so the reader must resolve relationships.
        put(zip, "xl/workbook.xml", "<workbook xmlns='" + Workbook.MAIN_NS + "' xmlns:r='" + Workbook.REL_NS
                + "'><sheets><sheet name='Data' sheetId='1' r:id='rId7'/></sheets></workbook>");
        put(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns='" + Workbook.PKG_REL_NS
                + "'><Relationship Id='rId7' Target='/xl/worksheets/data.xml'/></Relationships>");
        // Entry 1 is split into two runs plus a phonetic rPh run; the expected Ann Lee shows that
        // runs are joined and rPh text is skipped.
        put(zip, "xl/sharedStrings.xml", "<sst><si><t>x</t></si><si><r><t>Ann </t></r><r><t>Lee</t></r>"
                + "<rPh><t>an</t></rPh></si></sst>");
        // cellXfs index 1 points at custom format 170, a date pattern, and index 0 at format 0, so
        // s='1' must read as Date and s='0' as Number.
        put(zip, "xl/styles.xml", "<styleSheet><numFmts><numFmt numFmtId='170' formatCode='dd/mm/yyyy'/></numFmts>"
                + "<cellStyleXfs><xf numFmtId='170'/></cellStyleXfs><cellXfs><xf numFmtId='0'/>"
                + "<xf numFmtId='170'/></cellXfs></styleSheet>");
        // Every tag carries an x: prefix, so the reader cannot rely on unprefixed names; E2 has a
        // formula with an empty cached value.
        put(zip, "xl/worksheets/data.xml", "<x:worksheet xmlns:x='" + Workbook.MAIN_NS + "'><x:sheetData>"
                + "<x:row r='2'><x:c r='A2' t='s'><x:v>1</x:v></x:c><x:c r='C2' s='1'><x:v>45366</x:v></x:c>"
                + "<x:c r='D2' s='0'><x:v>7</x:v></x:c><x:c r='E2'><x:f>D2*2</x:f><x:v></x:v></x:c></x:row>"
                + "</x:sheetData></x:worksheet>");
        zip.close();

        Workbook book = new Workbook();
        assertTrue(book.read(file.getPath()));
        Workbook.Sheet.Row row = book.findSheet(1).rows.iterator().next();
        assertEquals(2, row.index);
        assertEquals("Ann Lee", row.getString(0, ""));
        // No B2 element exists, so no cell is made for it.
        assertNull(row.findCell(1));
        assertEquals(Workbook.Sheet.Cell.CellType.Date, row.findCell(2).type);
        // Serial 45366 under the date style must come back as this calendar day.
        assertEquals("2024-03-15", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(2)));
        assertEquals(Workbook.Sheet.Cell.CellType.Number, row.findCell(3).type);
        assertEquals("D2*2", row.findCell(4).formula);
    }

    private static String text(ZipFile zip, String name) throws Exception {
        InputStream in = zip.getInputStream(zip.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the entry byte by byte and decodes it as UTF-8.
        for (int b; (b = in.read()) != -1; )
            out.write(b);
        return out.toString("UTF-8");
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        // Each call writes one entry, and closeEntry ends it before the next put.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes("UTF-8"));
        zip.closeEntry();
    }
}

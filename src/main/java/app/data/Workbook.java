/*
 * Builds spreadsheets in memory, writes them out in the zipped-XML .xlsx layout, and parses such
 * files back into the same model. A Workbook owns Sheets; each Sheet keeps its rows in a TreeMap
 * keyed by row number, plus its columns and merge ranges, and each Row keeps its Cells keyed by
 * column, so both are written in ascending order. Styles are plain mutable objects attached to
 * cells, rows or columns. Only write() turns them into numbered entries, through a StyleTable that
 * merges equal styles while writeSheet runs and is saved to styles.xml after every sheet. read()
 * parses the relationships, shared strings, styles and workbook parts in that order, because sheet
 * parsing needs the string list and the date flags built from the earlier parts.
 */
package app.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A spreadsheet held in memory and saved as an Office Open XML (.xlsx) file: sheets of rows and
 * cells, with column widths, cell styles and merged ranges. Rows are 1-based as in Excel, columns
 * 0-based. read() loads the first values of an .xlsx back for import.
 */
public class Workbook {
    /**
     * Namespace URIs of the spreadsheet schema, of relationship attributes (the r: prefix) and of
     * package relationship parts. CT is the shared prefix of spreadsheet content types and is
     * completed with suffixes such as "worksheet+xml".
     */
    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    static final String CT = "application/vnd.openxmlformats-officedocument.spreadsheetml.";

    /**
     * List order matters: write() numbers sheets from 1 in this order, and findSheet reads the
     * same order.
     */
    public final List<Sheet> sheets = new ArrayList<>();

    public Sheet addSheet() {
        return addSheet(null);
    }

    /**
     * A null title gives "Sheet" and the sheet number. Excel allows 31 characters without []:*?/\.
     */
    public Sheet addSheet(String title) {
        Sheet sheet = new Sheet(this);
        // The default number is the count before adding plus one, so a third untitled sheet
        // becomes "Sheet3". setName then cleans any title.
        sheet.setName(title == null ? "Sheet" + (sheets.size() + 1) : title);
        sheets.add(sheet);
        return sheet;
    }

    public Sheet addNamedSheet(String name) {
        return addSheet(name);
    }

    /** 1-based: findSheet(1) is the first sheet; null when there is no such sheet. */
    public Sheet findSheet(int number) {
        return number >= 1 && number <= sheets.size() ? sheets.get(number - 1) : null;
    }

    public Font createFont() {
        return new Font();
    }

    /** A copy of the default font, free to change. */
    public Font copyFont() {
        return new Font();
    }

    /**
     * Bold is the only change from the Font defaults: not italic, size 11, no colour.
     */
    public Font getBoldFont() {
        Font font = new Font();
        font.bold = true;
        return font;
    }

    public CellStyle addCellStyle() {
        return new CellStyle();
    }

    public CellStyle addCellStyleWithFont(Font font) {
        CellStyle style = new CellStyle();
        style.font = font;
        return style;
    }

    public Border addBorder() {
        return new Border();
    }

    /**
     * Immutable once built, because argb is final, so one Color can be shared between styles and
     * their copies.
     */
    public static class Color {
        public enum ColorKind {
            Red("#FF0000");

            final String rgb;

            ColorKind(String rgb) {
                this.rgb = rgb;
            }
        }

        /** Alpha, red, green and blue in hex, as styles.xml writes it: "FFD9E5FA". */
        public final String argb;

        /** From "#rrggbb". */
        public Color(String rgb) {
            // substring(1) drops the leading '#', so "#d9e5fa" becomes "FFD9E5FA", which is fully
            // opaque. The input needs one character before the six hex digits.
            argb = "FF" + rgb.substring(1).toUpperCase();
        }

        public Color(ColorKind kind) {
            this(kind.rgb);
        }
    }

    public static class Font {
        public boolean bold;
        public boolean italic;
        public int size = 11;
        public Color color;

        /**
         * Value key for StyleTable. Fonts with equal bold, italic, size and colour give the same
         * key and share one fonts entry; a bold 11-point font without colour gives
         * "true,false,11,".
         */
        String key() {
            return bold + "," + italic + "," + size + "," + (color == null ? "" : color.argb);
        }
    }

    public static class Fill {
        /** Solid fill colour; null leaves the cell unfilled. */
        public Color foreground;
    }

    public static class BorderEdge {
        public enum BorderStyle { thin, medium }

        /** Null draws no line. */
        public BorderStyle style;
    }

    public static class Border {
        public BorderEdge left = new BorderEdge();
        public BorderEdge right = new BorderEdge();
        public BorderEdge top = new BorderEdge();
        public BorderEdge bottom = new BorderEdge();

        /**
         * Builds a new array on each call, but over the same BorderEdge objects, so setting
         * edges()[i].style changes the border itself. The order left, right, top, bottom matches
         * the edge names StyleTable.write uses.
         */
        BorderEdge[] edges() {
            return new BorderEdge[] {left, right, top, bottom};
        }
    }

    public static class Alignment {
        public enum HorizontalAlign { Automatic, Center, Right }

        public enum VerticalAlign { Center }

        /**
         * Automatic writes no horizontal attribute, and a null vertical likewise writes none.
         */
        public HorizontalAlign horizontal = HorizontalAlign.Automatic;
        public VerticalAlign vertical;
        public boolean wrapText;

        public Alignment() {
        }

        public Alignment(HorizontalAlign horizontal) {
            this.horizontal = horizontal;
        }

        public Alignment(VerticalAlign vertical, HorizontalAlign horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }
    }

    /** Null parts keep the defaults: plain font, no fill, no border, General number format. */
    public static class CellStyle {
        public Font font;
        public Fill fill;
        public Border border;
        public Alignment alignment;
        /** An Excel format code such as "0.00" or "[h]:mm". */
        public String numFormat;
    }

    public static class Sheet {
        public final Workbook workbook;
        public String name;
        /** Highest row index made so far; 0 in an empty sheet, so the first row added is row 1. */
        public int lastRowIndex;
        /**
         * Keyed by row number, so rows stay sorted whatever order they are made in. rows is a live
         * view of this map's values.
         */
        final TreeMap<Integer, Row> rowMap = new TreeMap<>();
        /** The rows in ascending order. */
        public final Collection<Row> rows = rowMap.values();
        /**
         * Keyed by 0-based column index; writeSheet adds 1 to get the file's min and max.
         */
        final TreeMap<Integer, Column> columns = new TreeMap<>();
        /**
         * Range texts such as "A1:F1", written out as mergeCell refs in the order they were added.
         */
        final List<String> merges = new ArrayList<>();

        Sheet(Workbook workbook) {
            this.workbook = workbook;
        }

        public void setName(String name) {
            // Removes the characters Excel forbids before cutting to 31 characters, so "Q1/Q2
            // [draft]" becomes "Q1Q2 draft".
            name = name.replaceAll("[\\[\\]:*?/\\\\]", "");
            this.name = name.length() > 31 ? name.substring(0, 31) : name;
        }

        public int rowCount() {
            return rowMap.size();
        }

        /** Returns the row with this 1-based index, made when missing. */
        public Row getRow(int index) {
            Row row = rowMap.get(index);
            if (row == null) {
                // Only a newly made row can raise lastRowIndex. After getRow(10) on an empty
                // sheet, addRowAfterLast gives row 11 and rows 1 to 9 stay unmade.
                rowMap.put(index, row = new Row(index));
                lastRowIndex = Math.max(lastRowIndex, index);
            }
            return row;
        }

        /**
         * Same as getRow: the row is made when missing, so this never returns null.
         */
        public Row findRow(int index) {
            return getRow(index);
        }

        public Row addRowAt(int index) {
            return getRow(index);
        }

        public Row createRow(int index) {
            return getRow(index);
        }

        public Row addRowAfterLast() {
            // Follows the highest row number, not the row count, so any gaps below it are left as
            // they are.
            return getRow(lastRowIndex + 1);
        }

        public Row addRow(String text) {
            Row row = addRowAfterLast();
            row.setString(0, text);
            return row;
        }

        /** A bold title row followed by an empty row. */
        public Row addTitleRow(String title) {
            Row row = addRowAfterLast();
            row.setString(0, title).style = titleStyle();
            // On an empty sheet the title lands in row 1 and this blank row in row 2, so the next
            // addRow writes row 3.
            addRowAfterLast();
            return row;
        }

        /** A title row and a subtitle row, each merged over columns 0 to lastColumn; returns the subtitle row. */
        public Row addTitleRow(String title, String subtitle, int lastColumn) {
            Row row = addRowAfterLast();
            row.setString(0, title).style = titleStyle();
            row.getCell(0).style.alignment = new Alignment(Alignment.HorizontalAlign.Center);
            // With lastColumn 5 on row 1 this records "A1:F1"; the centred alignment places the
            // title across the merged width.
            mergeCells(0, row.index, lastColumn, row.index);
            row = addRowAfterLast();
            // The subtitle's new style has no font, so it is written with the default 11-point
            // font.
            row.setString(0, subtitle).style = createStyle();
            row.getCell(0).style.alignment = new Alignment(Alignment.HorizontalAlign.Center);
            mergeCells(0, row.index, lastColumn, row.index);
            return row;
        }

        /** The text in column 0 and the label right-aligned in lastColumn, on one row. */
        public Row addLinkedRow(String text, String label, int lastColumn) {
            Row row = addRow(text);
            // The label cell gets its own new style, so the right alignment does not reach the
            // text cell in column 0.
            row.setString(lastColumn, label).style = createStyle();
            row.getCell(lastColumn).style.alignment = new Alignment(Alignment.HorizontalAlign.Right);
            return row;
        }

        CellStyle titleStyle() {
            CellStyle style = createStyle();
            style.font = workbook.getBoldFont();
            // getBoldFont returns a fresh font on each call, so setting 14 changes only this title
            // style.
            style.font.size = 14;
            return style;
        }

        /** Appends a column after the last one. Widths are in Excel character units. */
        public Column addColumn(float width) {
            // After addColumnAt(3, w) the next addColumn takes index 4. On a sheet without columns
            // it takes 0.
            return addColumnAt(columns.isEmpty() ? 0 : columns.lastKey() + 1, width);
        }

        public Column addColumnAt(int index, float width) {
            Column column = columns.get(index);
            if (column == null)
                columns.put(index, column = new Column());
            // An existing column keeps its hidden flag and style; only its width is replaced.
            column.width = width;
            return column;
        }

        /** Bold on a blue-grey fill, centred and wrapped, with thin borders. */
        public CellStyle createHeaderStyle() {
            // Starts from the total style, so headers get its bold font and four thin edges before
            // the fill and alignment are added.
            CellStyle style = createTotalStyle();
            style.fill = createFill();
            style.fill.foreground = new Color("#D9E5FA");
            style.alignment = new Alignment(Alignment.VerticalAlign.Center, Alignment.HorizontalAlign.Center);
            style.alignment.wrapText = true;
            return style;
        }

        public CellStyle getHeaderStyle() {
            return createHeaderStyle();
        }

        /** Bold with thin borders all round, as total rows use it. */
        public CellStyle createTotalStyle() {
            CellStyle style = createStyle();
            style.font = workbook.getBoldFont();
            style.border = addBorder();
            for (BorderEdge edge : style.border.edges())
                edge.style = BorderEdge.BorderStyle.thin;
            return style;
        }

        public CellStyle getBoldBorderStyle() {
            return createTotalStyle();
        }

        public CellStyle createStyle() {
            return new CellStyle();
        }

        public CellStyle addCellStyleNew() {
            return new CellStyle();
        }

        /** A deep copy, so changing the copy's font, fill, border or alignment leaves the original alone. */
        public CellStyle copyCellStyle(CellStyle source) {
            CellStyle style = new CellStyle();
            // Colours and the format string are shared rather than copied. Color's field is final
            // and Strings are immutable, so the copy still changes independently.
            style.numFormat = source.numFormat;
            if (source.font != null) {
                style.font = new Font();
                style.font.bold = source.font.bold;
                style.font.italic = source.font.italic;
                style.font.size = source.font.size;
                style.font.color = source.font.color;
            }
            if (source.fill != null) {
                style.fill = new Fill();
                style.fill.foreground = source.fill.foreground;
            }
            if (source.border != null) {
                style.border = new Border();
                // edges() returns the real edge objects, so assigning through the array writes
                // into the new border's own edges.
                for (int i = 0; i < 4; i++)
                    style.border.edges()[i].style = source.border.edges()[i].style;
            }
            if (source.alignment != null) {
                // The two-argument constructor copies both alignment directions; wrapText is
                // copied separately.
                style.alignment = new Alignment(source.alignment.vertical, source.alignment.horizontal);
                style.alignment.wrapText = source.alignment.wrapText;
            }
            return style;
        }

        public Border addBorder() {
            return new Border();
        }

        public Fill createFill() {
            return new Fill();
        }

        /** Despite its name, a new fill (callers assign it to CellStyle.fill). */
        public Fill addCellStyle() {
            return new Fill();
        }

        /** Despite its name, the number format for CellStyle.numFormat: the format code itself. */
        public String addFont(String formatCode) {
            return formatCode;
        }

        public void mergeCells(int firstColumn, int firstRow, int lastColumn, int lastRow) {
            // Stored as text at once, so later changes to the arguments cannot alter a recorded
            // range.
            merges.add(new CellRange(firstColumn, firstRow, lastColumn, lastRow).toString());
        }

        public void addMerge(int firstColumn, int firstRow, int lastColumn, int lastRow) {
            mergeCells(firstColumn, firstRow, lastColumn, lastRow);
        }

        /** The address of one cell, e.g. column 2 and row 12 give "C12". */
        public String formatRange(int column, int row) {
            return columnName(column) + row;
        }

        /**
         * The column letters are used as given, so formatCell("AB", 4) gives "AB4".
         */
        public String formatCell(String column, int row) {
            return column + row;
        }

        public static class Column {
            public float width;
            public boolean hidden;
            public CellStyle style;
        }

        public static class CellRange {
            public final int firstColumn, firstRow, lastColumn, lastRow;

            public CellRange(int firstColumn, int firstRow, int lastColumn, int lastRow) {
                this.firstColumn = firstColumn;
                this.firstRow = firstRow;
                this.lastColumn = lastColumn;
                this.lastRow = lastRow;
            }

            public String sumFormula() {
                return "SUM(" + this + ")";
            }

            public String countFormula() {
                return "COUNT(" + this + ")";
            }

            @Override
            public String toString() {
                // Columns 2 to 2 and rows 3 to 10 give "C3:C10", which sumFormula wraps as
                // "SUM(C3:C10)".
                return columnName(firstColumn) + firstRow + ":" + columnName(lastColumn) + lastRow;
            }
        }

        public static class Row {
            /** The Excel row number. */
            public int index;
            /** In points; 0 keeps the default height. */
            public float height;
            public CellStyle style;
            /**
             * Keyed by 0-based column, so cells are written left to right whatever order they were
             * set in.
             */
            final TreeMap<Integer, Cell> cells = new TreeMap<>();

            Row(int index) {
                this.index = index;
            }

            /** In units of 5 points: 3 is the usual row height, 5 a taller header. */
            public void setHeight(float units) {
                // setHeight(3) stores 15 points and setHeight(5) stores 25.
                height = units * 5;
            }

            /** In units of 2 points: 15 gives room for two wrapped lines. */
            public void setHeightFactor(int factor) {
                // setHeightFactor(15) stores 30 points. writeSheet writes any height above 0 as a
                // custom height.
                height = factor * 2;
            }

            public Cell getCell(int column) {
                Cell cell = cells.get(column);
                if (cell == null)
                    cells.put(column, cell = new Cell(column));
                return cell;
            }

            /** The cell or null, making none. */
            public Cell findCell(int column) {
                return cells.get(column);
            }

            public Cell addCell(int column) {
                return getCell(column);
            }

            public Cell addEmptyCell(int column) {
                return getCell(column);
            }

            public Cell setString(int column, String text) {
                Cell cell = getCell(column);
                cell.setText(text);
                return cell;
            }

            public Cell setCellText(int column, String text) {
                return setString(column, text);
            }

            public Cell addCell(int column, String text) {
                return setString(column, text);
            }

            public Cell setNumber(int column, double value) {
                Cell cell = getCell(column);
                cell.type = Cell.CellType.Number;
                cell.number = value;
                // Clearing text keeps getString and writeSheet from using old text as the value. A
                // former formula string stays, but it is ignored once the type is Number.
                cell.text = null;
                return cell;
            }

            public Cell setNumber(int column, float value) {
                // Through the decimal text, so 0.1f stays 0.1 and not 0.10000000149.
                return setNumber(column, Double.parseDouble(Float.toString(value)));
            }

            public Cell addNumber(int column, double value) {
                return setNumber(column, value);
            }

            public Cell addDoubleCell(int column, double value) {
                return setNumber(column, value);
            }

            public Cell addDoubleCell(int column, float value) {
                return setNumber(column, value);
            }

            public Cell setInteger(int column, int value) {
                // Every int fits a double exactly, so the value is stored without loss.
                return setNumber(column, (double) value);
            }

            public Cell addIntCell(int column, int value) {
                return setNumber(column, (double) value);
            }

            /** A leading "=" is dropped, as the file stores formulas without it. */
            public Cell addFormulaCell(int column, String formula) {
                Cell cell = getCell(column);
                cell.type = Cell.CellType.Formula;
                // "=SUM(A1:A3)" is stored as "SUM(A1:A3)"; only one leading "=" is dropped.
                cell.formula = formula.startsWith("=") ? formula.substring(1) : formula;
                // With text cleared, getString returns its default for this cell until read()
                // fills in a cached value.
                cell.text = null;
                return cell;
            }

            /** SUM of this column from firstRow to lastRow. */
            public Cell addSumCell(int column, int firstRow, int lastRow) {
                // Column 2 with rows 3 to 10 puts "SUM(C3:C10)" in column 2 of this row.
                return addFormulaCell(column, new CellRange(column, firstRow, column, lastRow).sumFormula());
            }

            public Cell addSum(int column, int firstRow, int lastRow) {
                return addSumCell(column, firstRow, lastRow);
            }

            /** The address of a cell in this row, e.g. "G7". */
            public String formatIndex(int column) {
                return columnName(column) + index;
            }

            /** Numbers come without a trailing ".0"; a missing or empty cell gives defaultValue. */
            public String getString(int column, String defaultValue) {
                Cell cell = findCell(column);
                if (cell == null)
                    return defaultValue;
                // 12.0 gives "12" and 1.50 gives "1.5". Bool cells and cells read from files give
                // their stored text.
                if (cell.type == Cell.CellType.Number || cell.type == Cell.CellType.Date)
                    return formatNumber(cell.number);
                return cell.text == null ? defaultValue : cell.text;
            }

            public int getInt(int column, int defaultValue) {
                Cell cell = findCell(column);
                // The cast truncates toward zero, so 7.9 gives 7 and -7.9 gives -7. A Date cell
                // gives its day number.
                if (cell != null && (cell.type == Cell.CellType.Number || cell.type == Cell.CellType.Date))
                    return (int) cell.number;
                try {
                    // The text is trimmed first, so " 42 " gives 42. "4.5" or empty text fails to
                    // parse and gives defaultValue.
                    return Integer.parseInt(getString(column, "").trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }

            /** A date cell as local date and time; the epoch (0) when the cell holds no number. */
            public Date getDate(int column) {
                Cell cell = findCell(column);
                if (cell == null || (cell.type != Cell.CellType.Number && cell.type != Cell.CellType.Date))
                    return new Date(0);
                // Day numbers count from 1899-12-30; the fraction is the time of day.
                Calendar calendar = new GregorianCalendar(1899, Calendar.DECEMBER, 30);
                int days = (int) Math.floor(cell.number);
                calendar.add(Calendar.DAY_OF_MONTH, days);
                // Calendar arithmetic runs in the default time zone, so the result is local
                // wall-clock time. A fraction of 0.5 adds 43200000 ms, which is 12:00, and
                // rounding to whole milliseconds absorbs binary error.
                calendar.add(Calendar.MILLISECOND, (int) Math.round((cell.number - days) * 86400000));
                return calendar.getTime();
            }
        }

        public static class Cell {
            /** AppUtils.getCellDate reads the ordinals: 3 number, 4 nothing, 5 date, others text. */
            public enum CellType { Text, Formula, Bool, Number, Blank, Date }

            /** The column, 0-based. */
            public final int index;
            /**
             * A cell stays Blank until a setter or read() gives it a value. Blank cells are
             * written as empty c elements that carry only their style.
             */
            public CellType type = CellType.Blank;
            /** The text, or the value as read for formulas, booleans and errors. */
            public String text;
            /**
             * The value of Number and Date cells. For Date it is the day count; the type only
             * records that the cell's style showed dates when read.
             */
            public double number;
            public String formula;
            public CellStyle style;

            Cell(int index) {
                this.index = index;
            }

            public void setText(String text) {
                type = CellType.Text;
                this.text = text;
            }

            public void setStyle(CellStyle style) {
                this.style = style;
            }
        }
    }

    /** Column 0 is "A", 25 is "Z", 26 is "AA". */
    public static String columnName(int column) {
        String name = "";
        // Bijective base 26. Column 25 becomes 26 and gives 'Z'. Column 26 becomes 27: (27 - 1) %
        // 26 = 0 gives 'A', then (27 - 1) / 26 = 1 gives another 'A', so the result is "AA".
        for (column++; column > 0; column = (column - 1) / 26)
            name = (char) ('A' + (column - 1) % 26) + name;
        return name;
    }

    static String formatNumber(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1". toPlainString
        // avoids exponents, so 1e20 gives "100000000000000000000", and 3.0 gives "3".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    static String escape(String text) {
        // & is replaced first so that the & of the entities added afterwards is not escaped again.
        // Quotes are escaped because the result is also used in attribute values.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Starts an element whose attributes follow; end it with closeEmptyTag. */
    static XmlWriter empty(XmlWriter writer, String tag) {
        writer.indentLine();
        writer.buffer.append('<').append(tag);
        return writer;
    }

    /**
     * Adds the sheets of an .xlsx file, with their text, numbers, dates and formulas (styles are not
     * kept). False when the file holds no workbook.
     */
    public boolean read(String path) throws IOException, XmlPullParserException {
        // The archive is closed in the finally block on every path, including the early false
        // return and parse errors.
        ZipFile zip = new ZipFile(path);
        try {
            // Maps each relationship Id to its Target, so a sheet entry in workbook.xml can find
            // its part. When the part is missing, the map stays empty.
            XmlPullParser xml = parser(zip, "xl/_rels/workbook.xml.rels");
            Map<String, String> targets = new HashMap<>();
            // parser returns null for a missing part, and each loop checks for that before
            // reading.
            while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT)
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("Relationship"))
                    targets.put(xml.getAttributeValue(null, "Id"), xml.getAttributeValue(null, "Target"));

            // Shared strings; the phonetic runs (rPh) of East Asian text are left out.
            List<String> strings = new ArrayList<>();
            // One buffer per si element. It is reset when si starts, appended to by each t run
            // (rich text has several), and added to strings when si ends, so list positions match
            // the shared-string indexes that cells use.
            StringBuilder text = new StringBuilder();
            // True between the start and end of rPh, so t elements inside phonetic runs are not
            // appended.
            boolean phonetic = false;
            xml = parser(zip, "xl/sharedStrings.xml");
            while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
                String name = xml.getName();
                if (xml.getEventType() == XmlPullParser.START_TAG) {
                    if (name.equals("si"))
                        text.setLength(0);
                    else if (name.equals("rPh"))
                        phonetic = true;
                    else if (name.equals("t") && !phonetic)
                        text.append(xml.nextText());
                } else if (xml.getEventType() == XmlPullParser.END_TAG) {
                    if (name.equals("si"))
                        strings.add(text.toString());
                    else if (name.equals("rPh"))
                        phonetic = false;
                }
            }

            // Which cell formats show dates: built-in formats 14 to 22, or a format code with d or y.
            Map<String, String> formatCodes = new HashMap<>();
            // One flag per xf inside cellXfs, in file order, so a cell's s attribute indexes it
            // directly. xf elements under cellStyleXfs are skipped because cellFormats is false
            // there.
            List<Boolean> dateFormats = new ArrayList<>();
            boolean cellFormats = false;
            xml = parser(zip, "xl/styles.xml");
            while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
                String name = xml.getName();
                // Checked before the START_TAG filter below, which would otherwise skip this end
                // tag.
                if (xml.getEventType() == XmlPullParser.END_TAG && name.equals("cellXfs"))
                    cellFormats = false;
                if (xml.getEventType() != XmlPullParser.START_TAG)
                    continue;
                // Custom codes come from numFmts, which comes before cellXfs in styles.xml, so the
                // lookups below find them.
                if (name.equals("numFmt"))
                    formatCodes.put(xml.getAttributeValue(null, "numFmtId"), xml.getAttributeValue(null, "formatCode"));
                else if (name.equals("cellXfs"))
                    cellFormats = true;
                else if (name.equals("xf") && cellFormats) {
                    String id = xml.getAttributeValue(null, "numFmtId");
                    // A missing numFmtId counts as 0, the General format.
                    int builtIn = id == null ? 0 : Integer.parseInt(id);
                    String code = formatCodes.get(id);
                    // Quoted literals and bracketed parts are removed before looking for d or y,
                    // so "[h]:mm" is not a date while "dd/mm/yyyy" is.
                    dateFormats.add(builtIn >= 14 && builtIn <= 22 || code != null
                            && code.toLowerCase().replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]", "").matches("(?s).*[dy].*"));
                }
            }

            xml = parser(zip, "xl/workbook.xml");
            // Without workbook.xml no sheet is added and the method reports false.
            if (xml == null)
                return false;
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("sheet")) {
                    // The relationship map is looked up with the sheet's id attribute. A sheet
                    // with no target found is still added, with no rows.
                    String target = targets.get(xml.getAttributeValue(null, "id"));
                    Sheet sheet = addSheet(xml.getAttributeValue(null, "name"));
                    // Targets are relative to xl/ unless they start with "/".
                    // "worksheets/sheet1.xml" opens "xl/worksheets/sheet1.xml", and
                    // "/xl/worksheets/sheet1.xml" only loses its slash.
                    if (target != null)
                        readSheet(parser(zip, target.startsWith("/") ? target.substring(1) : "xl/" + target),
                                sheet, strings, dateFormats);
                }
            }
            return true;
        } finally {
            zip.close();
        }
    }

    /**
     * Streams one worksheet part, tracking the current row and cell, the cell's t type, and
     * whether its style shows dates. Each f, t or v element applies to the most recent c. A null
     * parser adds nothing.
     */
    static void readSheet(XmlPullParser xml, Sheet sheet, List<String> strings, List<Boolean> dateFormats)
            throws IOException, XmlPullParserException {
        Sheet.Row row = null;
        Sheet.Cell cell = null;
        String type = null;
        boolean date = false;
        int nextColumn = 0;
        while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = xml.getName();
            if (name.equals("row")) {
                String number = xml.getAttributeValue(null, "r");
                // A row without r follows the highest row made so far.
                row = sheet.getRow(number == null ? sheet.lastRowIndex + 1 : Integer.parseInt(number));
                // Cells without r count up from column 0 in each row.
                nextColumn = 0;
            } else if (name.equals("c") && row != null) {
                // The column comes from the letters of a reference such as "AB12".
                String reference = xml.getAttributeValue(null, "r");
                if (reference != null) {
                    nextColumn = 0;
                    // For "AB12": A gives 1, B gives 1 * 26 + 2 = 28, and the digits stop the
                    // loop. Subtracting 1 below gives the 0-based column 27.
                    for (int i = 0; i < reference.length() && Character.isLetter(reference.charAt(i)); i++)
                        nextColumn = nextColumn * 26 + reference.charAt(i) - 'A' + 1;
                    nextColumn--;
                }
                // The post-increment means a following c without r takes the next column.
                cell = row.getCell(nextColumn++);
                type = xml.getAttributeValue(null, "t");
                String style = xml.getAttributeValue(null, "s");
                // A missing s attribute, or a style index outside the cellXfs list, counts as not
                // a date.
                date = style != null && Integer.parseInt(style) < dateFormats.size()
                        && dateFormats.get(Integer.parseInt(style));
            } else if (name.equals("f") && cell != null) {
                // The formula text is kept. A following v still replaces the type with that of the
                // cached value, while formula stays set.
                cell.formula = xml.nextText();
                cell.type = Sheet.Cell.CellType.Formula;
            } else if (name.equals("t") && cell != null) {
                // Inline string, possibly in several runs.
                cell.setText((cell.text == null ? "" : cell.text) + xml.nextText());
            } else if (name.equals("v") && cell != null) {
                String value = xml.nextText();
                if ("s".equals(type)) {
                    // For a shared string, v holds its position in strings, so "3" takes the
                    // fourth entry.
                    cell.setText(strings.get(Integer.parseInt(value.trim())));
                } else if ("str".equals(type) || "e".equals(type) || "inlineStr".equals(type)) {
                    cell.setText(value);
                } else if ("b".equals(type)) {
                    // Booleans keep their raw text, "1" or "0", which writeSheet writes back under
                    // t="b".
                    cell.type = Sheet.Cell.CellType.Bool;
                    cell.text = value;
                } else if (!value.isEmpty()) {
                    // An empty value is a formula not calculated yet.
                    cell.type = date ? Sheet.Cell.CellType.Date : Sheet.Cell.CellType.Number;
                    // Day numbers of date cells stay as doubles; getDate converts them.
                    cell.number = Double.parseDouble(value);
                }
            }
        }
    }

    static XmlPullParser parser(ZipFile zip, String name) throws IOException, XmlPullParserException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null)
            return null;
        XmlPullParser xml = Xml.newPullParser();
        // With namespace processing on, getName returns local names such as "sheet", whatever
        // prefix the file uses.
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the XML declaration.
        xml.setInput(zip.getInputStream(entry), null);
        return xml;
    }

    public void save(File file) throws IOException {
        write(file);
    }

    public void write(File file) throws IOException {
        // Closing in the finally block also finishes the zip archive, on success and on failure.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            // The content-types part lists the type of every part. The defaults cover .rels and
            // .xml files, and overrides cover the workbook, the styles and each sheet, numbered
            // from 1.
            XmlWriter types = new XmlWriter(true).startElementNs("Types",
                    "http://schemas.openxmlformats.org/package/2006/content-types");
            empty(types, "Default").attr("Extension", "rels")
                    .attr("ContentType", "application/vnd.openxmlformats-package.relationships+xml").closeEmptyTag();
            empty(types, "Default").attr("Extension", "xml").attr("ContentType", "application/xml").closeEmptyTag();
            empty(types, "Override").attr("PartName", "/xl/workbook.xml")
                    .attr("ContentType", CT + "sheet.main+xml").closeEmptyTag();
            empty(types, "Override").attr("PartName", "/xl/styles.xml")
                    .attr("ContentType", CT + "styles+xml").closeEmptyTag();
            for (int i = 1; i <= sheets.size(); i++)
                empty(types, "Override").attr("PartName", "/xl/worksheets/sheet" + i + ".xml")
                        .attr("ContentType", CT + "worksheet+xml").closeEmptyTag();
            types.closeTag().writeToZip(zip, "[Content_Types].xml");

            XmlWriter rels = new XmlWriter(true).startElementNs("Relationships", PKG_REL_NS);
            // The package root points at the workbook as rId1.
            empty(rels, "Relationship").attr("Id", "rId1").attr("Type", REL_NS + "/officeDocument")
                    .attr("Target", "xl/workbook.xml").closeEmptyTag();
            rels.closeTag().writeToZip(zip, "_rels/.rels");

            // The workbook element declares the r: prefix used by each sheet's r:id. The sheets
            // element stays open through the loop.
            XmlWriter book = new XmlWriter(true).openTag("workbook").attr("xmlns", MAIN_NS)
                    .attr("xmlns:r", REL_NS).closeOpenTag().startElement("sheets");
            XmlWriter bookRels = new XmlWriter(true).startElementNs("Relationships", PKG_REL_NS);
            StyleTable styles = new StyleTable();
            // Sheet i gets sheetId i and relationship rIdi, which targets worksheets/sheeti.xml,
            // so entries, relationships and parts stay matched.
            for (int i = 1; i <= sheets.size(); i++) {
                empty(book, "sheet").attr("name", escape(sheets.get(i - 1).name)).attrInt("sheetId", i)
                        .attr("r:id", "rId" + i).closeEmptyTag();
                empty(bookRels, "Relationship").attr("Id", "rId" + i).attr("Type", REL_NS + "/worksheet")
                        .attr("Target", "worksheets/sheet" + i + ".xml").closeEmptyTag();
                // Writing a sheet registers its styles in the shared table, so styles.xml can be
                // built only after this loop.
                writeSheet(sheets.get(i - 1), styles).writeToZip(zip, "xl/worksheets/sheet" + i + ".xml");
            }
            // Formulas carry no cached values, so Excel recalculates them on opening.
            book.closeTag();
            // The closeTag just before this ends sheets, so calcPr is written as a direct child of
            // workbook.
            empty(book, "calcPr").attr("calcId", "0").attrBoolean("fullCalcOnLoad", true).closeEmptyTag();
            book.closeTag().writeToZip(zip, "xl/workbook.xml");
            // Styles take the id after the last sheet: with 3 sheets, rId4.
            empty(bookRels, "Relationship").attr("Id", "rId" + (sheets.size() + 1)).attr("Type", REL_NS + "/styles")
                    .attr("Target", "styles.xml").closeEmptyTag();
            bookRels.closeTag().writeToZip(zip, "xl/_rels/workbook.xml.rels");
            styles.write().writeToZip(zip, "xl/styles.xml");
        } finally {
            zip.close();
        }
    }

    static XmlWriter writeSheet(Sheet sheet, StyleTable styles) {
        // Writes the optional cols, then sheetData with its rows and cells, then the optional
        // mergeCells. Every style it meets is numbered through styles.
        XmlWriter xml = new XmlWriter(true).startElementNs("worksheet", MAIN_NS);
        if (!sheet.columns.isEmpty()) {
            xml.startElement("cols");
            for (Map.Entry<Integer, Sheet.Column> entry : sheet.columns.entrySet()) {
                Sheet.Column column = entry.getValue();
                // Each column is written as its own one-column span, so index 0 gives min=1 and
                // max=1.
                empty(xml, "col").attrInt("min", entry.getKey() + 1).attrInt("max", entry.getKey() + 1)
                        .attrFloat("width", column.width).attrBoolean("customWidth", true);
                if (column.hidden)
                    xml.attrBoolean("hidden", true);
                if (column.style != null)
                    xml.attrInt("style", styles.xf(column.style));
                xml.closeEmptyTag();
            }
            xml.closeTag();
        }
        xml.startElement("sheetData");
        // Rows are written under the number they were made with, even if a caller changed Row.index.
        for (Map.Entry<Integer, Sheet.Row> rowEntry : sheet.rowMap.entrySet()) {
            Sheet.Row row = rowEntry.getValue();
            xml.openTag("row").attrInt("r", rowEntry.getKey());
            // A height of 0 or less keeps the default height.
            if (row.height > 0)
                xml.attrFloat("ht", row.height).attrBoolean("customHeight", true);
            if (row.style != null)
                xml.attrInt("s", styles.xf(row.style)).attrBoolean("customFormat", true);
            xml.closeOpenTag();
            for (Sheet.Cell cell : row.cells.values()) {
                // The reference is rebuilt from the cell's column and the row key, so column 2 in
                // row 7 gives "C7".
                xml.openTag("c").attr("r", columnName(cell.index) + rowEntry.getKey());
                if (cell.style != null)
                    xml.attrInt("s", styles.xf(cell.style));
                if (cell.type == Sheet.Cell.CellType.Text && cell.text != null) {
                    // Text is written inline rather than through shared strings;
                    // xml:space="preserve" keeps leading and trailing spaces.
                    xml.attr("t", "inlineStr").closeOpenTag().startElement("is")
                            .elementWithAttr("t", "xml:space", "preserve", escape(cell.text)).closeTag();
                } else {
                    // Text cells with null text also come here and, like Blank cells, get an empty
                    // c that keeps only its style.
                    if (cell.type == Sheet.Cell.CellType.Bool)
                        xml.attr("t", "b");
                    xml.closeOpenTag();
                    // Formulas get only f, with no cached v. Date cells are written as plain
                    // numbers, like Number cells, and only their style shows them as dates.
                    if (cell.type == Sheet.Cell.CellType.Formula)
                        xml.textElement("f", escape(cell.formula));
                    else if (cell.type == Sheet.Cell.CellType.Number || cell.type == Sheet.Cell.CellType.Date)
                        xml.textElement("v", formatNumber(cell.number));
                    else if (cell.type == Sheet.Cell.CellType.Bool && cell.text != null)
                        xml.textElement("v", escape(cell.text));
                }
                xml.closeTag();
            }
            xml.closeTag();
        }
        xml.closeTag();
        if (!sheet.merges.isEmpty()) {
            // count has to equal the number of mergeCell children written below.
            xml.openTag("mergeCells").attrInt("count", sheet.merges.size()).closeOpenTag();
            for (String merge : sheet.merges)
                xml.emptyElementWithAttr("mergeCell", "ref", merge);
            xml.closeTag();
        }
        return xml.closeTag();
    }

    /** Collects the distinct fonts, fills, borders, number formats and cell formats for styles.xml. */
    static class StyleTable {
        /**
         * One map serves all five lists; the prefixes f:, p:, b:, n: and x: keep their keys apart,
         * and each value is a position in its list.
         */
        final Map<String, Integer> ids = new HashMap<>();
        final List<Font> fonts = new ArrayList<>();
        final List<Fill> fills = new ArrayList<>();
        final List<Border> borders = new ArrayList<>();
        final List<String> formats = new ArrayList<>();
        /**
         * A position in xfs is the s number that cells, rows and columns carry.
         */
        final List<Xf> xfs = new ArrayList<>();

        static class Xf {
            /**
             * Positions in fonts, fills and borders, plus the numFmtId: 0 for General, or 164 plus
             * the position in formats.
             */
            int font, fill, border, format;
            Alignment alignment;
        }

        StyleTable() {
            // Index 0 of each list is the default; fill 1 is the gray125 pattern Excel requires.
            xf(new CellStyle());
            // The xf call above puts font 0, fill 0 under key "p:", border 0 and xf 0. The fill
            // added here becomes fill 1 and its key reserves that place, so the first coloured
            // fill gets 2.
            fills.add(new Fill());
            ids.put("p:gray125", 1);
        }

        <T> int id(String key, List<T> list, T item) {
            // Finds an item already seen by its key. On first sight it appends the item and
            // returns the new position, so equal styles share one entry.
            Integer id = ids.get(key);
            if (id == null) {
                ids.put(key, id = list.size());
                list.add(item);
            }
            return id;
        }

        int xf(CellStyle style) {
            Xf xf = new Xf();
            // A missing part uses a default object whose key matches entry 0, so null and default
            // settings give the same ids.
            Font font = style.font == null ? new Font() : style.font;
            xf.font = id("f:" + font.key(), fonts, font);
            Fill fill = style.fill == null ? new Fill() : style.fill;
            xf.fill = id("p:" + (fill.foreground == null ? "" : fill.foreground.argb), fills, fill);
            Border border = style.border == null ? new Border() : style.border;
            // Four thin edges give "b:thin,thin,thin,thin,"; unset edges print as null.
            StringBuilder key = new StringBuilder("b:");
            for (BorderEdge edge : border.edges())
                key.append(edge.style).append(',');
            xf.border = id(key.toString(), borders, border);
            // The first custom code, say "0.00", gets 164 and the next distinct code gets 165,
            // since custom format ids start at 164.
            xf.format = style.numFormat == null ? 0 : 164 + id("n:" + style.numFormat, formats, style.numFormat);
            xf.alignment = style.alignment;
            Alignment a = style.alignment;
            // Alignments are compared by value, so separate Alignment objects with equal fields
            // share one xf. The alignment stored is the one from the first style seen.
            return id("x:" + xf.font + "," + xf.fill + "," + xf.border + "," + xf.format + ","
                    + (a == null ? "" : a.horizontal + "," + a.vertical + "," + a.wrapText), xfs, xf);
        }

        XmlWriter write() {
            // Writes numFmts, fonts, fills, borders, cellStyleXfs, cellXfs and cellStyles in that
            // order, each with its count.
            XmlWriter xml = new XmlWriter(true).startElementNs("styleSheet", MAIN_NS);
            if (!formats.isEmpty()) {
                xml.openTag("numFmts").attrInt("count", formats.size()).closeOpenTag();
                for (int i = 0; i < formats.size(); i++)
                    empty(xml, "numFmt").attrInt("numFmtId", 164 + i).attr("formatCode", escape(formats.get(i)))
                            .closeEmptyTag();
                xml.closeTag();
            }
            xml.openTag("fonts").attrInt("count", fonts.size()).closeOpenTag();
            for (Font font : fonts) {
                xml.startElement("font");
                if (font.bold)
                    xml.emptyElement("b");
                if (font.italic)
                    xml.emptyElement("i");
                // Every font is written as Calibri; only bold, italic, size and colour vary.
                xml.elementWithIntAttr("sz", "val", font.size);
                if (font.color != null)
                    xml.emptyElementWithAttr("color", "rgb", font.color.argb);
                xml.emptyElementWithAttr("name", "val", "Calibri").closeTag();
            }
            xml.closeTag().openTag("fills").attrInt("count", fills.size()).closeOpenTag();
            for (int i = 0; i < fills.size(); i++) {
                xml.startElement("fill");
                if (fills.get(i).foreground == null) {
                    // Uncoloured fills sit only at positions 0 and 1. Position 1 is the gray125
                    // fill reserved by the constructor, and position 0 gets none.
                    xml.emptyElementWithAttr("patternFill", "patternType", i == 1 ? "gray125" : "none");
                } else {
                    xml.openTag("patternFill").attr("patternType", "solid").closeOpenTag()
                            .emptyElementWithAttr("fgColor", "rgb", fills.get(i).foreground.argb)
                            .emptyElementWithAttr("bgColor", "indexed", "64").closeTag();
                }
                xml.closeTag();
            }
            xml.closeTag().openTag("borders").attrInt("count", borders.size()).closeOpenTag();
            String[] edgeNames = {"left", "right", "top", "bottom"};
            for (Border border : borders) {
                xml.startElement("border");
                for (int i = 0; i < 4; i++) {
                    BorderEdge edge = border.edges()[i];
                    // An unset edge still gets an empty element, so all four edges appear in their
                    // fixed order.
                    if (edge.style == null) {
                        xml.emptyElement(edgeNames[i]);
                    } else {
                        xml.openTag(edgeNames[i]).attr("style", edge.style.name()).closeOpenTag()
                                .emptyElementWithAttr("color", "indexed", "64").closeTag();
                    }
                }
                xml.emptyElement("diagonal").closeTag();
            }
            xml.closeTag().openTag("cellStyleXfs").attrInt("count", 1).closeOpenTag();
            // The single base format; each cellXfs entry refers to it through xfId 0.
            empty(xml, "xf").attrInt("numFmtId", 0).attrInt("fontId", 0).attrInt("fillId", 0)
                    .attrInt("borderId", 0).closeEmptyTag();
            xml.closeTag().openTag("cellXfs").attrInt("count", xfs.size()).closeOpenTag();
            for (Xf xf : xfs) {
                // Each apply flag is true only for an id above 0, meaning that part differs from
                // the default at position 0. An xf without alignment is closed as an empty
                // element.
                Alignment a = xf.alignment;
                (a == null ? empty(xml, "xf") : xml.openTag("xf")).attrInt("numFmtId", xf.format)
                        .attrInt("fontId", xf.font).attrInt("fillId", xf.fill).attrInt("borderId", xf.border)
                        .attrInt("xfId", 0).attrBoolean("applyNumberFormat", xf.format > 0)
                        .attrBoolean("applyFont", xf.font > 0).attrBoolean("applyFill", xf.fill > 0)
                        .attrBoolean("applyBorder", xf.border > 0);
                if (a == null) {
                    xml.closeEmptyTag();
                    continue;
                }
                xml.attrBoolean("applyAlignment", true).closeOpenTag();
                empty(xml, "alignment");
                // Names are lowercased for the file, so Center becomes "center" and Right becomes
                // "right".
                if (a.horizontal != Alignment.HorizontalAlign.Automatic)
                    xml.attr("horizontal", a.horizontal.name().toLowerCase());
                if (a.vertical != null)
                    xml.attr("vertical", a.vertical.name().toLowerCase());
                if (a.wrapText)
                    xml.attrBoolean("wrapText", true);
                xml.closeEmptyTag().closeTag();
            }
            xml.closeTag().openTag("cellStyles").attrInt("count", 1).closeOpenTag();
            // The only named style, Normal, linked to the base format 0.
            empty(xml, "cellStyle").attr("name", "Normal").attrInt("xfId", 0).attrInt("builtinId", 0).closeEmptyTag();
            return xml.closeTag().closeTag();
        }
    }
}

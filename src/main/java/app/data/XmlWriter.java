/*
 * Builds an XML document as text in a StringBuilder, starting with an XML declaration, and can
 * copy it into a zip entry. startElement, startElementNs and openTag push elements that hold
 * children onto openTags, and closeTag pops them and writes the matching end tag. Leaf elements
 * are written whole on one line. Each open level indents by three spaces. The attribute methods
 * append to whichever tag is still unfinished, so they belong between openTag and closeOpenTag or
 * closeEmptyTag.
 */
package app.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public class XmlWriter {
    /**
     * Stack of tags still open; the last entry is the one closeTag ends.
     */
    public List<String> openTags;
    public StringBuilder buffer;
    /**
     * Current indentation in spaces, raised and lowered in steps of 3.
     */
    public int indent;

    public XmlWriter(boolean isStandAlone) {
        buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
        // standalone="no" is written only when isStandAlone is false; true leaves the attribute
        // out.
        if (!isStandAlone) {
            buffer.append(" standalone=\"no\"");
        }
        buffer.append("?>\n");

        indent = 0;
        openTags = new ArrayList<>();
    }

    public XmlWriter startElement(String tag) {
        indentLine();
        buffer.append("<").append(tag).append(">\n");
        openTags.add(tag);

        // Children of this element are written three spaces deeper until closeTag.
        return indentIn();
    }

    public XmlWriter startElementNs(String tag, String xmlns) {
        indentLine();
        buffer.append("<").append(tag).append(" xmlns=\"").append(xmlns);
        buffer.append("\">\n");
        openTags.add(tag);

        return indentIn();
    }

    public XmlWriter attrInt(String name, int value) {
        buffer.append(" ").append(name).append("=\"").append(value).append("\"");
        return this;
    }

    public XmlWriter attrFloat(String name, float value) {
        buffer.append(" ").append(name).append("=\"").append(value).append("\"");
        return this;
    }

    public XmlWriter attrBoolean(String name, boolean value) {
        // Booleans are written as 1 or 0, e.g. attrBoolean("b", true) adds b="1".
        buffer.append(" ").append(name).append("=\"").append(value ? 1 : 0).append("\"");
        return this;
    }

    public XmlWriter attr(String name, String value) {
        buffer.append(" ").append(name).append("=\"").append(value);
        buffer.append("\"");
        return this;
    }

    /**
     * Writes a complete one-line element with one attribute and text content, e.g. <t
     * x="a">text</t>, without touching openTags.
     */
    public XmlWriter elementWithAttr(String tag, String attrName,
                                     String attrValue, String text) {
        indentLine();
        buffer.append("<").append(tag);
        attr(attrName, attrValue);
        buffer.append(">").append(text);
        buffer.append("</").append(tag).append(">\n");
        return this;
    }

    /**
     * Writes a self-closing element whose only attribute carries the int, e.g. ("c", "r", 5) gives
     * <c r="5"/>.
     */
    public XmlWriter elementWithIntAttr(String tag, String attrName, int attrValue) {
        emptyElementWithAttr(tag, attrName, String.valueOf(attrValue));
        return this;
    }

    public XmlWriter emptyElement(String tag) {
        indentLine();
        buffer.append("<").append(tag).append("/>\n");
        return this;
    }

    public XmlWriter intElement(String tag, int value) {
        indentLine();
        buffer.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">\n");
        return this;
    }

    public XmlWriter textElement(String tag, String value) {
        indentLine();
        buffer.append("<").append(tag).append(">").append(value);
        buffer.append("</").append(tag).append(">\n");
        return this;
    }

    public final void indentLine() {
        // Appends indent spaces; two open levels give 6.
        for (int i = 1; i <= indent; i++) {
            buffer.append(" ");
        }
    }

    /**
     * Leaves the start tag unfinished for attribute calls; the tag is already on openTags, so
     * closeOpenTag and a later closeTag complete it.
     */
    public XmlWriter openTag(String tag) {
        indentLine();
        buffer.append("<").append(tag);
        openTags.add(tag);

        return this;
    }

    public XmlWriter closeOpenTag() {
        buffer.append(">\n");
        return indentIn();
    }

    public XmlWriter emptyElementWithAttr(String tag, String attrName, String attrValue) {
        indentLine();
        buffer.append("<").append(tag);
        attr(attrName, attrValue);
        closeEmptyTag();

        return this;
    }

    public XmlWriter closeEmptyTag() {
        buffer.append("/>\n");
        return this;
    }

    public XmlWriter indentIn() {
        indent += 3;
        return this;
    }

    public XmlWriter outdent() {
        indent -= 3;
        return this;
    }

    /**
     * Close tag using last open tag pushed
     */
    public XmlWriter closeTag() {
        // Outdenting before indentLine puts the end tag in the same column as its start tag. With
        // no open tag, openTags.get(-1) throws.
        outdent();
        indentLine();

        int last = openTags.size() - 1;
        buffer.append("</").append(openTags.get(last)).append(">\n");

        openTags.remove(last);
        return this;
    }

    /**
     * Writes the whole buffer as one entry at path and closes that entry; the caller keeps the
     * ZipOutputStream and finishes it.
     */
    public void writeToZip(ZipOutputStream zipFile, String path) throws IOException {
        byte[] data = new StringBuffer(toString()).toString().getBytes();

        ZipEntry zipEntry = new ZipEntry(path);
        zipFile.putNextEntry(zipEntry);
        zipFile.write(data, 0, data.length);
        zipFile.closeEntry();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}

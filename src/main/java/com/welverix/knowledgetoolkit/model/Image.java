/*
 * Holds an image entry with a caption, url, size and rotation, and converts it to and from the
 * app's tag-delimited export text. A static block builds the separator markers once from the
 * class's simple name, so each marker contains "Image_". getJson joins the entry's own properties
 * with ispSplit and puts singlePropSplit between each key and its value, and setJson splits on
 * those same two markers. setCommonJson unwraps the outer envelope that InfoBase.getCommonJson
 * writes, checks the type entry and hands the "this" part to setJson.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Image extends UrlContent {
    private int rotate = 0;
    /**
     * These separator markers are shared by every Image and are filled in by setTags, which the
     * static block below calls when the class loads.
     */
    static String jsonSplit;
    static String propSplit;
    static String valSplit;
    static String ispSplit;
    static String cspSplit;
    static String singlePropSplit;
    static String tagName;

    public Image(InfoBase parent) {
        this.setParent(parent);
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    static {
        setTags();
    }

    public static void setTags() {
        // tagName is "Image_", so jsonSplit becomes "<Image_jsp>"; this is the same marker that
        // InfoBase.getCommonJson builds from getClass().getSimpleName() for an object whose
        // runtime class is Image.
        tagName = Image.class.getSimpleName() + "_";
        jsonSplit = "<" + tagName + "jsp" + ">";
        propSplit = "<::" + tagName + "::>";
        valSplit = "<" + tagName + "vssp>";
        ispSplit = "<" + tagName + "isp>";
        cspSplit = "<" + tagName + "csp" + ">";
        singlePropSplit = "<:" + tagName + ":>";
    }

    @Override
    public void setCommonJson(String commonJson) throws InterruptedException, Exception {
        boolean isValidContent = false;
        // Drops the first and last characters, which are the outer braces; an empty string makes
        // substring throw.
        String contentJson = commonJson.substring(1,commonJson.length()-1);

        for (String split : StringUtils.splitByWholeSeparator(contentJson, jsonSplit)) {
            // String.split takes a regex, but "<::Image_::>" has no regex metacharacters, so it
            // splits on the literal text.
            String[] propertyval = split.split(propSplit);
            propertyval[0] = propertyval[0].replace("\"", "");
            String value = InfoBase.validateValue(propertyval);
            // A type entry naming any other class rejects the whole text.
            if (propertyval[0].equals("type")) {
                if (!value.equals(this.getClass().getSimpleName())) {
                    throw new Exception("Not a valid wxported content");
                }
                isValidContent = true;
            }else if (propertyval[0].equals("this")) {
                setJson(value);
            } else if (propertyval[0].equals("children")) {
                // Only the braces are removed here; an Image never rebuilds children, and an empty
                // list skips the validity check through continue.
                value = value.substring(1, value.length() - 1);
                if (value.length() == 0) {                    continue;                }
            }
            // The check runs after every entry, so "type" must be the first entry, and
            // getCommonJson writes it first.
            if (!isValidContent) {
                throw new Exception("Not a valid wxported content");
            }
        }
    }

    @Override
    public void setJson(String json) throws InterruptedException {
        for (String split : StringUtils.splitByWholeSeparator(
                json.substring(1, json.length() - 1), ispSplit)) {            String[] propertyval = StringUtils.splitByWholeSeparator(split, singlePropSplit);
            propertyval[0] = propertyval[0].replace("\"", "");
            String value = InfoBase.validateValue(propertyval);
            if (propertyval[0].equals("id")) {
                // A value that is not numeric makes parseInt throw NumberFormatException; the size
                // below has the same rule through parseLong.
                setId(Integer.parseInt(value));
            } else if (propertyval[0].equals("name")) {
                setName(value);
            } else if (propertyval[0].equals("caption")) {
                setCaption(value);
            } else if (propertyval[0].equals("url")) {
                setUrl(value);
            } else if (propertyval[0].equals("size")) {
                setSize(Long.parseLong(value));
            }else if (propertyval[0].equals("rotate")) {
                setRotate(Integer.parseInt(value));
            } 
        }
    }

    @Override
    public String getJson() throws InterruptedException {
        StringBuffer json = new StringBuffer();
        // The name, caption and url are wrapped in quotes, which validateValue strips on reading;
        // the numbers are written bare. A null name is written as "null" and reads back as that
        // text.
        json.append("{" + "\"id\"" + singlePropSplit + getId() +  ispSplit)
                .append("\"name\"" + singlePropSplit +"\"" + getName() + "\"" +  ispSplit)
                .append("\"caption\"" + singlePropSplit +"\"" + getCaption() + "\"" +  ispSplit)
                .append("\"size\"" + singlePropSplit + getSize() + ispSplit)
                .append("\"rotate\"" + singlePropSplit + getRotate() + ispSplit)
                .append("\"url\"" + singlePropSplit + "\"" + getUrl() + "\"" + "}");       
       return json.toString();
    }

    

}

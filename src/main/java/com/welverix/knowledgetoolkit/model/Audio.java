/*
 * Audio item that converts itself to and from the tag-delimited text shared by the content types,
 * using separators that carry "Audio_"; its caption, url, size and duration accessors come from
 * its superclasses. getJson writes id, name, caption, size, duration and url between braces, and
 * setJson reads them back. setCommonJson checks an outer wrapper's type before passing its "this"
 * part to setJson.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Audio extends UrlContent {

    /**
     * Only links the parent; setJson sets the id later from the text.
     */
    public Audio(InfoBase parent) {
        setParent(parent);
    }
    /**
     * Package-private so that DataContent.getContentObject can find aspSplit in a text and
     * recognise an audio item.
     */
    static String jsonSplit;
    static String propSplit;
    static String valSplit;
    static String aspSplit;
    static String cspSplit;
    static String singlePropSplit;
    static  String tagName;

    public static void setTags(){
        tagName = Audio.class.getSimpleName() + "_";
        jsonSplit = "<"+tagName+"jsp>";
        propSplit = "<::"+tagName+"::>";
        valSplit = "<"+tagName+"vssp>";
        aspSplit = "<"+tagName+"asp>";
        cspSplit = "<"+tagName+"csp>";
        singlePropSplit = "<:"+tagName+":>";
    }

    static {
       setTags();
    }

    /**
     * The "type" property must come first and equal "Audio", otherwise the method throws. "this"
     * goes to setJson, and an empty "children" list is skipped.
     */
    @Override
    public void setCommonJson(String commonJson) throws InterruptedException, Exception {

        boolean  isValidExported = false;

        String[] propertiesArray = StringUtils.splitByWholeSeparator(commonJson.substring(1, commonJson.length() - 1), jsonSplit);

        for (String property : propertiesArray) {
            // String.split reads propSplit as a regular expression, but its characters have no
            // regex meaning, so it splits on the literal text.
            String[] detailsArray = property.split(propSplit);
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);

            if(detailsArray[0].equals("type")) {
                if (value.equals(this.getClass().getSimpleName())) {
                    isValidExported = true;
                } else {
                    throw new Exception("Not a valid wxported content");
                }
            }else if(detailsArray[0].equals("this")) {
                this.setJson(value);
            } else if(detailsArray[0].equals("children")) {
                if(value.substring(1, value.length() - 1).length()==0)
                    continue;
            }
            if(!isValidExported){
                throw  new Exception("Not a valid wxported content");
            }
        }
    }

    /**
     * Properties are separated by aspSplit, the marker DataContent looks for. Unknown keys are
     * ignored, and a number that does not parse throws NumberFormatException.
     */
    @Override
    public void setJson(String thisJson) throws InterruptedException {
        String[] propertiesArray = StringUtils.splitByWholeSeparator(thisJson.substring(1, thisJson.length() - 1), aspSplit);
        for (String property : propertiesArray) {
            String[] detailsArray = StringUtils.splitByWholeSeparator(property, singlePropSplit);
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);
            if (detailsArray[0].equals("id")) {
                setId(Integer.parseInt(value));
            } else if (detailsArray[0].equals("name")) {
                setName(value);
            } else if (detailsArray[0].equals("caption")) {
                setCaption(value);
            } else if (detailsArray[0].equals("url")) {
                setUrl(value);
            } else if (detailsArray[0].equals("size")) {
                setSize(Long.parseLong(value));
            } else if (detailsArray[0].equals("duration")) {
                setDuration(Long.parseLong(value));
            }
        }
    }

    /**
     * Name, caption and url are quoted, and url comes last with no trailing separator.
     */
    @Override
    public String getJson() throws InterruptedException {
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{")
                .append("\"id\"" + "<"+":"+tagName+":>" + getId() + aspSplit)
                .append("\"name\"" + "<"+":"+tagName+":>" + "\"" + getName() + "\"" + aspSplit)
                .append("\"caption\"" + "<"+":"+tagName+":>" + "\"" + getCaption() + "\"" + aspSplit)
                .append("\"size\"" + "<"+":"+tagName+":>" + getSize() + aspSplit)
                .append("\"duration\"" + "<"+":"+tagName+":>" + getDuration() + aspSplit)
                .append("\"url\"" + "<"+":"+tagName+":>" + "\"" + getUrl() + "\"")
                .append("}");
        return jsonBuffer.toString();
    }

}

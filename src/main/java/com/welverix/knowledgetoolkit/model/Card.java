/*
 * Knowledge card under a Title that owns a list of CardContent children and converts to and from a
 * tag-delimited text form with "Card_" separators. setCommonJson checks the wrapper's type and
 * hands "this" to setJson for the card's own fields. It then rebuilds the children by splitting
 * the "children" value on cspSplit; CardContent.getCardContent picks each child's class before the
 * child parses its own text. getJson writes only the card's own fields.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Card extends InfoBase{

    private boolean mute = false;
    private boolean show = true;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * The id is one past the parent's child count and also names the card: a Title with 2 children
     * gives id 3 and "Knowledge Card 3". The card is not added to the parent here.
     */
    public Card(Title parent) {
        int id = parent.getChildren().size() + 1;
        setId(id);
        setParent(parent);
        setName("Knowledge Card " + id);

    }

    private static String jsonSplit;
    private static String propSplit;
    private static String slurSplit;
    private static String tagName;
    private static String valSplit;
    private static String tspSplit;
    private static String cspSplit;
    private static String singlePropSplit;

    public static void setTags() {
        tagName = Card.class.getSimpleName() + "_";
        jsonSplit = "<" + tagName + "jsp>";
        propSplit = "<::" + tagName + "::>";
        valSplit = "<" + tagName + "vssp>";
        slurSplit = "<" + tagName + "fsp>";
        tspSplit = "<" + tagName + "tsp>";
        cspSplit = "<" + tagName + "csp>";
        singlePropSplit = "<:" + tagName + ":>";
    }

    static {
        setTags();
    }

    /**
     * The "type" property must come first and be "Card", and any property seen before it throws. A
     * different type throws with a hint: Topic when the value ends in "Topic", Subtopic when it
     * ends in "Title".
     */
    @Override
    public void setCommonJson(String commonJson) throws InterruptedException, Exception {

        boolean isValidExported = false;

        String[] propertiesArray = StringUtils.splitByWholeSeparator(commonJson.substring(1, commonJson.length() - 1), jsonSplit);

        for (String property : propertiesArray) {
            String[] detailsArray = StringUtils.splitByWholeSeparator(property, propSplit);
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);

            if (detailsArray[0].equals("type")) {
                if (value.equals(this.getClass().getSimpleName())) {
                    isValidExported = true;
                } else {
                    throw new Exception("Not a valid exported Card" + (value.endsWith("Topic") ? "; looks like an exported Topic" : (value.endsWith("Title") ? "; looks like an exported Subtopic" : "")));
                }
            } else if (detailsArray[0].equals("this")) {
                this.setJson(value);
            } else if (detailsArray[0].equals("children")) {
                // Drops the list's outer characters; an empty list leaves the existing children in
                // place.
                String itemsValue = value.substring(1, value.length() - 1);
                if (itemsValue.length() == 0)
                    continue;
                // String.split reads cspSplit as a regex, which here matches the literal
                // separator. The children are then rebuilt from scratch in text order.
                String[] commonJsonsArray = itemsValue.split(cspSplit);
                getChildren().clear();
                for (String commonJson_ : commonJsonsArray) {
                    CardContent cardContent = null;
                    try {
                        cardContent = CardContent.getCardContent(commonJson_, this);
                        if (cardContent != null) {
                            // The child is added before it parses itself, so CardContent.getId
                            // (its index in this list) is valid while parsing. A child that throws
                            // is printed and taken out again; the rest still load.
                            getChildren().add(cardContent);
                            cardContent.setCommonJson(commonJson_);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getChildren().remove(cardContent);
                    }
                }
            }
            if (!isValidExported) {
                throw new Exception("Not a valid exported Sub Card");
            }
        }
    }

    /**
     * Reads back only id, name and mute; any other key is ignored.
     */
    @Override
    public void setJson(String thisJson) throws InterruptedException {
        String[] propertiesArray = StringUtils.splitByWholeSeparator(thisJson.substring(1, thisJson.length() - 1), tspSplit);
        for (String property : propertiesArray) {
            String[] detailsArray = StringUtils.splitByWholeSeparator(property, singlePropSplit);
            detailsArray[0] = detailsArray[0].replace("\"", "");
            String value = InfoBase.validateValue(detailsArray);
            if (detailsArray[0].equals("id")) {
                setId(Integer.parseInt(value));
            } else if (detailsArray[0].equals("name")) {
                setName(value);
            } else if (detailsArray[0].equals("mute")) {
                setMute(Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Writes id, name, mute and show in that order, joined by tspSplit with none after show;
     * children are not part of this text.
     */
    @Override
    public String getJson() throws InterruptedException {
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{")
                .append("\"id\"" + "<" + ":" + tagName + ":>" + getId() + tspSplit)
                .append("\"name\"" + "<" + ":" + tagName + ":>" + "\"" + getName() + "\"" + tspSplit)
                .append("\"mute\"" + "<" + ":" + tagName + ":>" + isMute() + tspSplit)
                .append("\"show\"" + "<" + ":" + tagName + ":>" + isShow())
                .append("}");
        return jsonBuffer.toString();
    }


}

/*
 * Adds a media type code to content items, plus a factory that picks the subclass for a stored
 * text by which class's separator that text contains. The editing operations are left empty here.
 */
package com.welverix.knowledgetoolkit.model;

public abstract class DataContent extends ContentBase{

    static final int TEXT = 0;
    static final int IMAGE = 1;
    static final int AUDIO = 2;
    static final int VIDEO = 3;

    private int type = TEXT;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Null text gives a Text. Otherwise markers are tried in the order Text, Image, Audio, Video,
     * Others, and the first one found wins. Text with no marker gives null, as does a constructor
     * that throws, whose exception is printed.
     */
    public static DataContent getContentObject(String commonJson, InfoBase parent) throws InterruptedException {

        try{
            if (commonJson == null){
                return new Text(parent);
            }
            if (commonJson.indexOf(Text.tspSplit) != -1){
                return new Text(parent);
            }else if (commonJson.indexOf(Image.ispSplit) != -1){
                return new Image(parent);
            }else if (commonJson.indexOf(Audio.aspSplit) != -1){
                return new Audio(parent);
            }else if (commonJson.indexOf(Video.vspSplit) != -1){
                return new Video(parent);
            }
            else if (commonJson.indexOf(Others.ospSplit) != -1){
                return new Others(parent);
            }
            else{
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void addContent() {

    }

    @Override
    public void editContent() {

    }

    @Override
    public void exportContent() {

    }

    @Override
    public void importContent() {

    }

}

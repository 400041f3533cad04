/*
 * Declares the operations a content item offers (show, hide, checked move up or down, add, edit,
 * delete, import, export) and int codes 0 to 8, one per operation.
 */
package com.welverix.knowledgetoolkit.model;

public interface IContentOperations {

    public static int SHOW = 0;
    public static int HIDE = 1;
    public static int UP = 2;
    public static int DOWN = 3;
    public static int ADD = 4;
    public static int EDIT = 5;
    public static int DELETE = 6;
    public static int IMPORT = 7;
    public static int EXPORT = 8;

    void showContent();
    void hideContent();
    boolean upAllowed();
    boolean downAllowed();
    void upContent();
    void downContent();
    void addContent();
    void editContent();
    void deleteContent();
    void importContent();
    void exportContent();
}

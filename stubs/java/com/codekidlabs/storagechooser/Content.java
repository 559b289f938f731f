package com.codekidlabs.storagechooser;

/**
 * Small replacement for the StorageChooser library's labels (not served on Maven Central): the
 * texts the chooser dialog shows.
 */
public class Content {

    String m_createLabel;
    String m_internalStorageText;
    String m_cancelLabel;
    String m_selectLabel;
    String m_overviewHeading;

    public void setCreateLabel(String text) { m_createLabel = text; }

    public void setInternalStorageText(String text) { m_internalStorageText = text; }

    public void setCancelLabel(String text) { m_cancelLabel = text; }

    public void setSelectLabel(String text) { m_selectLabel = text; }

    public void setOverviewHeading(String text) { m_overviewHeading = text; }
}

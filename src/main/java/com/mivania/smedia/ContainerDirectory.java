package com.mivania.smedia;

/**
 * A directory over the items added to it (e.g. the neighbours of a played item, or the programs
 * of a list); fetch keeps them.
 */
public class ContainerDirectory extends FSInterface.FSIDirectory {
    public ContainerDirectory(String url) {
        super(url);
    }

    public void addItem(FSInterface.FSIDirectoryItem item) {
        m_dirItems.add(item);
    }

    @Override
    public boolean fetch() {
        return true;
    }
}

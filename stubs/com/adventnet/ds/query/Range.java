// Stand-in for the persistence framework's Range: 1-based start index and row count of a select.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}

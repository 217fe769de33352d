package com.valdenor.eventmaker;

/**
 * Implemented by entities that can be driven by recorded timelines through
 * named poses.
 */
public interface Puppetable {

    /** Every pose name, in index order. */
    String[] puppetPoses();

    /** Hold the pose with the given index. */
    void setPuppetPose(int index);
}

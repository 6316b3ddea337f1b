// Stand-in for the player app's VideoDefinition, which the plug-in imports and which can't be had:
// only the definitions the parser returns.
package com.belnovio.android.model;

public enum VideoDefinition {
    VideoDefinition_SD,
    VideoDefinition_HD,
    VideoDefinition_HD2,
    VideoDefinition_720P,
    VideoDefinition_1080P
}

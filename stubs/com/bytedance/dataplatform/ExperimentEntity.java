/* Stand-in for the outside SDK class com.bytedance.dataplatform.ExperimentEntity (one experiment's description; only used as a set element type here); only what this project uses. */
package com.bytedance.dataplatform;

public class ExperimentEntity {
}

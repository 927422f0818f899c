package com.veldavia.builddependencies.fixer;

/**
 * Marker for the fixer classes a patch ships. PatchManager creates one instance per target class
 * and stores it in that class's static __fixer_ly06__ field.
 */
public interface IFixer {
}

/*
 * Appends patch dex files to a live class loader through reflection. installDex picks one of three
 * nested installers by API level. Each installer reads the loader's pathList object and asks it to
 * build element objects for the files, using whichever makeDexElements or makePathElements
 * signature exists. appendToArrayField then places those elements after the existing dexElements,
 * so the loader's own entries stay ahead of the patch entries. From API 19 on, I/O failures
 * collected while building elements are logged and merged into dexElementsSuppressedExceptions.
 * They are then rethrown as one IOException, after the append has already happened.
 */
package com.veldavia.builddependencies.fixer;

import android.os.Build;

import com.veldavia.builddependencies.reflect.Reflector;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class DexPatchInstaller {

	/**
	 * Replaces the field with a new array instead of mutating the old one. For example, 3 existing
	 * and 1 extra element give a 4-slot array with the extra element at index 3. Code still
	 * holding the old array keeps seeing only the old entries.
	 */
	@SuppressWarnings("rawtypes")
	static void appendToArrayField(Object instance, String fieldName,
							  Object[] extraElements)
			throws IllegalAccessException, NoSuchFieldException {
		Object[] original = (Object[]) Reflector.getFieldValueOrThrow(instance, instance.getClass(), fieldName);
		// The array is created with the original's component type rather than as a plain Object[].
		// Otherwise an array of the wrong runtime type would be written back into a field declared
		// with a narrower element type.
		Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + extraElements.length);
		System.arraycopy(original, 0, combined, 0, original.length);
		System.arraycopy(extraElements, 0, combined, original.length, extraElements.length);
		Reflector.setFieldValueOrThrow(instance, instance.getClass(), fieldName, combined);
	}

	@SuppressWarnings("rawtypes")
	public static void installDex(ClassLoader loader,
						   List<File> dexGroup,
						   File optimizeDir)
			throws IOException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// Levels are tested from highest to lowest, so API 23 and above never falls through to the
		// 19–22 branch.
		if (Build.VERSION.SDK_INT >= 23) {
			V23DexInstaller.installDex(loader, dexGroup, optimizeDir);
		} else if (Build.VERSION.SDK_INT >= 19) {
			V19DexInstaller.installDex(loader, dexGroup, optimizeDir);
		} else {
			LegacyDexInstaller.installDex(loader, dexGroup, optimizeDir);
		}
	}

	/**
	 * 安装 Dex，API 19 以下
	 */
	@SuppressWarnings("rawtypes")
	private static class LegacyDexInstaller {

		static void installDex(ClassLoader loader,
							   List<File> dexGroup,
							   File optimizeDir)
				throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
			Object dexPathList = Reflector.getFieldValueOrThrow(loader, loader.getClass(), "pathList");
			// The list is copied into an ArrayList because the first reflected signature declares
			// an ArrayList parameter.
			Object[] dexElements = invokeMakeDexElements(dexPathList, new ArrayList<>(dexGroup), optimizeDir);
			appendToArrayField(dexPathList, "dexElements", dexElements);
		}

		private static Object[] invokeMakeDexElements(Object dexPathList,
													  ArrayList<File> dexGroup,
													  File dexOptimizeDir)
				throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
			try {
				// The ArrayList shape is tried first and the List shape second. If both are
				// missing, the second NoSuchMethodException propagates to the caller.
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makeDexElements",
						new Class<?>[]{
								ArrayList.class,
								File.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir
						});
			} catch (NoSuchMethodException e) {
				// try again
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makeDexElements",
						new Class<?>[]{
								List.class,
								File.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir
						});
			}
		}
	}

	/**
	 * 安装 Dex，API 19-22
	 */
	@SuppressWarnings({"rawtypes", "JavaReflectionMemberAccess"})
	private static class V19DexInstaller {

		static void installDex(ClassLoader loader,
							   List<File> dexGroup,
							   File optimizeDir)
				throws IOException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
			Object dexPathList = Reflector.getFieldValueOrThrow(loader, loader.getClass(), "pathList");
			// makeDexElements fills this list with per-file I/O failures instead of throwing them.
			ArrayList<IOException> suppressedExceptions = new ArrayList<>();
			Object[] dexElements = invokeMakeDexElements(dexPathList, new ArrayList<>(dexGroup), optimizeDir, suppressedExceptions);
			// Elements are appended even when some files failed. Whatever was built is installed
			// before the error is reported.
			appendToArrayField(dexPathList, "dexElements", dexElements);
			if (!suppressedExceptions.isEmpty()) {
				for (IOException e : suppressedExceptions) {
					ImportantLog.w("DexInstaller", "Exception in makeDexElement", e);
				}
				// field: dexElementsSuppressedExceptions
				Object field = Reflector.getFieldValueOrThrow(dexPathList, dexPathList.getClass(), "dexElementsSuppressedExceptions");
				IOException[] dexElementsSuppressedExceptions = (IOException[]) field;

				// The field may hold null when no earlier failures were recorded. In that case the
				// new failures become the whole array.
				if (dexElementsSuppressedExceptions == null) {
					dexElementsSuppressedExceptions = suppressedExceptions.toArray(new IOException[0]);
				} else {
					// New failures go first and older ones follow. For example, 2 new and 1
					// existing give a 3-slot array with the old entry at index 2.
					IOException[] combined =
							new IOException[suppressedExceptions.size() + dexElementsSuppressedExceptions.length];
					suppressedExceptions.toArray(combined);
					System.arraycopy(dexElementsSuppressedExceptions, 0, combined, suppressedExceptions.size(),
							dexElementsSuppressedExceptions.length);
					dexElementsSuppressedExceptions = combined;
				}

				Reflector.setFieldValueOrThrow(dexPathList, dexPathList.getClass(), "dexElementsSuppressedExceptions", dexElementsSuppressedExceptions);

				// The cause is index 0, which is always the first new failure. The caller sees an
				// exception even though the dex elements are already installed.
				throw new IOException("I/O exception during makeDexElement", dexElementsSuppressedExceptions[0]);
			}
		}

		// Tries four signatures in order: ArrayList, File, ArrayList; then List, File, List; then
		// each of those with a trailing ClassLoader parameter, passed as null. Only
		// NoSuchMethodException moves on to the next shape. Any other reflection failure
		// propagates at once.
		static Object[] invokeMakeDexElements(Object dexPathList,
											  ArrayList<File> dexGroup,
											  File dexOptimizeDir,
											  ArrayList<IOException> suppressedExceptions)
				throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makeDexElements",
						new Class<?>[]{
								ArrayList.class,
								File.class,
								ArrayList.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
						});
			} catch (NoSuchMethodException e) {
				try {
					return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makeDexElements",
							new Class<?>[]{
									List.class,
									File.class,
									List.class,
							},
							new Object[]{
									dexGroup,
									dexOptimizeDir,
									suppressedExceptions,
							});
				} catch (NoSuchMethodException e1) {
					// go on try with an additional ClassLoader parameter...
				}
			}
			// Reached only when neither three-argument shape exists.
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList,
						dexPathList.getClass(),
						"makeDexElements",
						new Class<?>[]{
								ArrayList.class,
								File.class,
								ArrayList.class,
								ClassLoader.class
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
								null
						});
			} catch (NoSuchMethodException e1) {
				// try again
				return (Object[]) Reflector.invokeOrThrow(dexPathList,
						dexPathList.getClass(),
						"makeDexElements",
						new Class<?>[]{
								List.class,
								File.class,
								List.class,
								ClassLoader.class
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
								null
						});
			}
		}
	}

	/**
	 * 安装 Dex，API 23 及以上
	 */
	@SuppressWarnings({"rawtypes", "JavaReflectionMemberAccess"})
	private static class V23DexInstaller {

		// Same flow as V19DexInstaller.installDex, except that the elements are built through
		// invokePathElements.
		static void installDex(ClassLoader loader,
							   List<File> dexGroup,
							   File optimizeDir)
				throws IOException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
			Object dexPathList = Reflector.getFieldValueOrThrow(loader, loader.getClass(), "pathList");
			ArrayList<IOException> suppressedExceptions = new ArrayList<>();
			// Copied into an ArrayList so the same object satisfies both the List and the
			// ArrayList parameter shapes.
			Object[] dexElements = invokePathElements(dexPathList, new ArrayList<>(dexGroup), optimizeDir, suppressedExceptions);
			appendToArrayField(dexPathList, "dexElements", dexElements);
			if (!suppressedExceptions.isEmpty()) {
				for (IOException e : suppressedExceptions) {
					ImportantLog.w("DexInstaller", "Exception in makeDexElement", e);
				}
				// field: dexElementsSuppressedExceptions
				Object field = Reflector.getFieldValueOrThrow(dexPathList, dexPathList.getClass(), "dexElementsSuppressedExceptions");
				IOException[] dexElementsSuppressedExceptions = (IOException[]) field;

				if (dexElementsSuppressedExceptions == null) {
					// A null field means there are no earlier failures, so only the new ones are
					// stored.
					dexElementsSuppressedExceptions = suppressedExceptions.toArray(new IOException[0]);
				} else {
					IOException[] combined =
							new IOException[suppressedExceptions.size() + dexElementsSuppressedExceptions.length];
					suppressedExceptions.toArray(combined);
					System.arraycopy(dexElementsSuppressedExceptions, 0, combined, suppressedExceptions.size(),
							dexElementsSuppressedExceptions.length);
					dexElementsSuppressedExceptions = combined;
				}

				Reflector.setFieldValueOrThrow(dexPathList, dexPathList.getClass(), "dexElementsSuppressedExceptions", dexElementsSuppressedExceptions);

				// Thrown after the append and the field update, so the elements and the recorded
				// failures remain in place.
				throw new IOException("I/O exception during makeDexElement", dexElementsSuppressedExceptions[0]);
			}
		}

		// Tries makePathElements in four shapes, List before ArrayList and three arguments before
		// four (with a null ClassLoader). Only when all four are missing does it defer to the
		// makeDexElements chain, whose final NoSuchMethodException propagates.
		private static Object[] invokePathElements(Object dexPathList,
												   ArrayList<File> dexGroup,
												   File dexOptimizeDir,
												   ArrayList<IOException> suppressedExceptions)
				throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makePathElements",
						new Class<?>[]{
								List.class,
								File.class,
								List.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
						});
			} catch (NoSuchMethodException e) {
				// try again...
			}
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makePathElements",
						new Class<?>[]{
								ArrayList.class,
								File.class,
								ArrayList.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
						});
			} catch (NoSuchMethodException e) {
				// try again...
			}
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makePathElements",
						new Class<?>[]{
								List.class,
								File.class,
								List.class,
								ClassLoader.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
								null,
						});
			} catch (NoSuchMethodException e) {
				// try again...
			}
			// Last makePathElements shape; if it is missing, control falls through to the
			// makeDexElements fallback below.
			try {
				return (Object[]) Reflector.invokeOrThrow(dexPathList, dexPathList.getClass(), "makePathElements",
						new Class<?>[]{
								ArrayList.class,
								File.class,
								ArrayList.class,
								ClassLoader.class,
						},
						new Object[]{
								dexGroup,
								dexOptimizeDir,
								suppressedExceptions,
								null,
						});
			} catch (NoSuchMethodException e) {
				// try again...
			}
			// 找不到 makePathElements 时回退到 makeDexElements
			return V19DexInstaller.invokeMakeDexElements(dexPathList, dexGroup, dexOptimizeDir, suppressedExceptions);
		}
	}

}

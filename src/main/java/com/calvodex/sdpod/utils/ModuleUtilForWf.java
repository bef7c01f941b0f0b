/*
 * Maps a module name to the Module enum, ignoring surrounding spaces and letter case.
 */
package com.calvodex.sdpod.utils;

/** The modules workflows are built for, looked up by module name ("change" gives CHANGE). */
public class ModuleUtilForWf
{
	public enum Module
	{
		CHANGE, RELEASE, REQUEST, PROBLEM, PROJECT
	}

	public static Module getModule(String moduleName)
	{
		if (moduleName == null)
		{
			throw new IllegalArgumentException("Module name is required");
		}
		// An unknown name makes valueOf throw IllegalArgumentException, the same exception a null
		// name gets.
		return Module.valueOf(moduleName.trim().toUpperCase());
	}
}

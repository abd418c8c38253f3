/*
 * Checks that ZipTools.zip, given a file without an extension, writes and returns the path plus
 * ".zip" beside it, with a first entry named like the file.
 */
package com.pelnolor.ssdl.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipToolsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aFileWithoutExtensionIsZippedBesideIt() throws Exception {
		File src = dir.newFile("order");
		assertEquals(src.getPath() + ".zip", ZipTools.zip(src.getPath()));
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(src.getPath() + ".zip"))) {
			assertEquals("order", in.getNextEntry().getName());
		}
	}
}

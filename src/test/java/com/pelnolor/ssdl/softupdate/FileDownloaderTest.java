package com.pelnolor.ssdl.softupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileDownloader: the file split into ranges over threads, progress, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private static final String FILES = "http://app-host.example:802/SHost/files/";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** More threads than bytes: the spare threads fetch nothing; the parts make the whole file, progress rises to its size. */
	@Test
	public void partsMakeTheWholeFile() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			byte[] served = read(FILES + "pictures/wo1001.png");
			FileDownloader loader = new FileDownloader(Screens.app(), FILES + "pictures/wo1001.png", temp.getRoot(),
					served.length + 2);
			assertEquals(served.length, loader.getFileSize());
			List<Integer> sizes = new ArrayList<Integer>();
			assertEquals(served.length, loader.download(size -> sizes.add(size)));
			assertArrayEquals(served, Files.readAllBytes(new File(temp.getRoot(), "wo1001.png").toPath()));
			for (int i = 1; i < sizes.size(); i++) {
				assertTrue(sizes.get(i) > sizes.get(i - 1));
			}
			assertEquals(served.length, (int) sizes.get(sizes.size() - 1));
		}
	}

	/** No size, no download: a file the server lacks, or no server at all. */
	@Test
	public void noSizeNoDownload() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			assertRefused(FILES + "missing.apk");
		}
		assertRefused(FILES + "app-update.apk");
	}

	/** A part that fails (the server went away after the size was known) fails the whole download. */
	@Test
	public void failedPartFailsDownload() throws Exception {
		FileDownloader loader;
		try (ServerStandIn server = new ServerStandIn()) {
			loader = new FileDownloader(Screens.app(), FILES + "app-update.apk", temp.getRoot(), 3);
			assertTrue(loader.getFileSize() > 0);
		}
		try {
			loader.download(size -> fail("nothing arrives"));
			fail("download went on without the server");
		} catch (java.io.IOException expected) {
		}
	}

	private void assertRefused(String url) {
		FileDownloader loader = new FileDownloader(Screens.app(), url, temp.getRoot(), 3);
		assertTrue(loader.getFileSize() <= 0);
		try {
			loader.download(size -> fail("nothing arrives"));
			fail("download went on without a size");
		} catch (Exception expected) {
			assertEquals("无法获取文件大小", expected.getMessage());
		}
		assertFalse(new File(temp.getRoot(), url.substring(url.lastIndexOf('/') + 1)).exists());
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}

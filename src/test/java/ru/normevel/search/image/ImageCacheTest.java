package ru.normevel.search.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.ValueHolder;

/** The image cache's files, fetched through the stand-in server. */
class ImageCacheTest {

	private static final String IMAGE = "http://img.site.example/preview/100001.jpg";

	@TempDir
	Path dir;

	@BeforeAll
	static void proxy() throws Exception {
		ProgramRun.standIn();
	}

	/** Where an id's image is kept: folders of the CRC32 key's first 2 and 4 hex digits, or of fewer. */
	private static File cached(File folder, String id, String extension) {
		CRC32 crc = new CRC32();
		crc.update(id.getBytes(StandardCharsets.UTF_8));
		String key = Long.toHexString(crc.getValue());
		String inner = key.length() <= 4 ? key.substring(0, 2) + "/" + key : key.substring(0, 2) + "/" + key.substring(0, 4) + "/" + key;
		return new File(folder, inner + "/" + key + "." + extension);
	}

	/** The synchronous factory: fetched at once into its file; an empty body or an error leaves the remote URL. */
	@Test
	void synchronousFetch() throws Exception {
		File folder = dir.resolve("images").toFile();
		SynchCachedImageFactory.setImageFolder(folder);
		IImageFactory factory = SynchCachedImageFactory.getInstance();
		String id = "e100001";
		File file = cached(folder, id, "jpg");
		assertEquals(file.toURI().toURL().toExternalForm(), factory.createImage(id, IMAGE).getImageUrl());
		assertArrayEquals(getClass().getClassLoader().getResourceAsStream("standin/img.site.example/preview/100001.jpg").readAllBytes(),
				Files.readAllBytes(file.toPath()));

		String shortKeyId = "0";
		for (int i = 0; cached(folder, shortKeyId, "jpg").getName().length() > 8; i++) {
			shortKeyId = String.valueOf(i);
		}
		assertTrue(factory.createImage(shortKeyId, IMAGE).getImageUrl().startsWith("file:"));
		assertTrue(cached(folder, shortKeyId, "jpg").isFile());

		String empty = "http://media.site.example/empty.avi?size=0";
		assertEquals(empty, factory.createImage("e2", empty).getImageUrl());
		assertFalse(cached(folder, "e2", "avi").exists());
		String missing = "http://img.site.example/preview/none.jpg";
		assertEquals(missing, factory.createImage("e3", missing).getImageUrl());
		assertFalse(cached(folder, "e3", "jpg").exists());
	}

	/** The queued factory: the remote URL until the queue has fetched it, then its file; removed, it is fetched again. */
	@Test
	void queuedFetchAndRemove() throws Exception {
		File folder = dir.resolve("queued").toFile();
		AsynchCachedImageFactory.setImageFolder(folder);
		IImage image = AsynchCachedImageFactory.getInstance().createImage("e100001", IMAGE);
		assertEquals(IMAGE, image.getImageUrl());
		File file = cached(folder, "e100001", "jpg");
		ProgramRun.waitFor("the queued fetch", () -> file.length() > 0);
		assertEquals(file.toURI().toURL().toExternalForm(), image.getImageUrl());

		AsynchCachedImageFactory.getInstance().removeImagesById(List.of("e100001"));
		assertFalse(file.exists());
		assertEquals(IMAGE, image.getImageUrl());
		ProgramRun.waitFor("the fetch again", () -> file.length() > 0);
	}

	/** No URL gives the empty image of the factory asked for, with its placeholder while one is set. */
	@Test
	void placeholders() {
		IImageFactory factory = AsynchCachedImageFactory.getInstance();
		assertSame(MusicEmptyImage.getInstance(), factory.createImage("a1", "", MusicEmptyImageFactory.INSTANCE));
		IImage image = factory.createImage("e1", null);
		assertSame(EmptyImage.getInstance(), image);
		assertEquals("", image.getImageUrl());
		ValueHolder<String> noCover = new ValueHolder<>("file:/nocover.png");
		EmptyImage.getInstance().setNoCoverImgUrl(noCover);
		assertEquals("file:/nocover.png", image.getImageUrl());
		noCover.setValue("");
		assertEquals("", image.getImageUrl());
		assertEquals("", MusicEmptyImage.getInstance().getImageUrl());
	}
}

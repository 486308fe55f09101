package com.jalranix.android.newscribble.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ScribbleHelperTest {

	@Test
	public void annotatedNameIsAPdfAndMadeOnce() {
		assertEquals("report (scribbled).pdf", ScribbleHelper.getAnnotatedFilename("report.docx"));
		assertEquals("report (scribbled).pdf", ScribbleHelper.getAnnotatedFilename("report (scribbled).pdf"));
		assertEquals("photo.v2 (scribbled).pdf", ScribbleHelper.getAnnotatedFilename("photo.v2.jpg"));
		assertEquals("notes.pdf", ShareHelper.getSharedFilename("notes.pdf"));
		assertEquals("notes.pdf", ShareHelper.getSharedFilename("notes.png"));
	}

	@Test
	public void thumbnailKeyFollowsTheContent() {
		String a = ScribbleHelper.getSHA1Hash(new ByteArrayInputStream("abc".getBytes()));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", a);
		assertNotEquals(a, ScribbleHelper.getSHA1Hash(new ByteArrayInputStream("abd".getBytes())));
	}
}

/*
 * Checks how annotated and shared file names are made. An annotated copy loses only its last
 * extension, gains " (scribbled)" just once and ends in .pdf, so photo.v2.jpg keeps ".v2". A
 * shared name ends in .pdf in both cases shown.
 */
package com.jalranix.android.newscribble.helpers;

import static org.junit.Assert.assertEquals;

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
}

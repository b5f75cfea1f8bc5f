package com.selmevel.android.vcelibrary;

import static com.selmevel.android.vcelibrary.VceWriter.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class VceReaderTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static VceWriter full(int rev) {
		return new VceWriter(rev)
				.vcx("LIC-42", 20260101, 20271231, "vcxpw")
				.header("N10-008", "Networking", 750, 95, "2.1")
				.password("secret")
				.font("Courier", true)
				.description(span().text("Intro\n", 0, BOLD | CENTER, "http://example.org/")
						.image(PNG, 40, 30, true, false)
						.table(2, 2, span().text("c1"), null, span().text("c3"), span().text("c4").image(PNG)))
				.section(1, "Ports")
				.section(2, "Cables")
				.exam("Main",
						q0("Q0?", 1, "Red", "Green", "Blue").section(1).complexity(2).explanation("Green it is")
								.exhibit("Fig 1", PNG),
						q1("Q1?", new int[] { 0, 2 }, "a", "b", "c", "d"),
						q2("Q2?", new int[][] { { 1, 0, 0, 0, 10, 10 }, { 1, 0, 20, 0, 30, 10 }, { 2, 0, 0, 50, 10, 60 } },
								new int[] { 1 }, true, PNG),
						q3("Q3?", 5, 6, 25, 26, PNG).explanation("There"),
						q4("Q4?", new String[] { "Root", "Leaf" }, new int[] { -1, 0 }, new String[] { "x", "y" },
								new int[] { 1, -1 }),
						q5("Q5?", new String[] { "one", "two", "three" }, new int[] { 2, 0, 1 }),
						q7("Q7?", new String[] { "link" }, new String[] { "A", "B" }, new int[][] { { 0, 1, 0 } }),
						q8("Q8?", "tcp", "TCP/IP"),
						q9("Q9?", new int[][] { { 0, 0, 5, 5 }, { 6, 6, 9, 9 } }, new boolean[] { false, true }, PNG))
				.exam("Second", q0("Last?", 0, "Yes", "No").section(2));
	}

	private static String text(VSpan span) {
		StringBuilder sb = new StringBuilder();
		for (VSpan.Slice s : span.slices())
			sb.append(s.text());
		return sb.toString();
	}

	private static byte[] serialized(Vce vce) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(vce);
		}
		return bos.toByteArray();
	}

	private static Calendar day(int y, int m, int d) {
		return new GregorianCalendar(y, m - 1, d);
	}

	private static void checkFull(Vce v, int rev) {
		String at = "rev " + rev;
		assertEquals(at, rev, v.rev() * 10 + v.subRev());
		assertEquals("N10-008", v.number());
		assertEquals("Networking", v.title());
		assertEquals(750, v.passScore());
		assertEquals(95, v.timeLimit());
		assertEquals("2.1", v.version());
		assertTrue(v.passwordProtected());
		assertEquals("secret", v.password());
		assertTrue(v.isVcx());
		assertEquals("LIC-42", v.vcxLicense());
		assertEquals(day(2026, 1, 1).getTime(), v.vcxStartDate());
		assertEquals(day(2027, 12, 31).getTime(), v.vcxEndDate());
		assertEquals("vcxpw", v.vcxPassword());
		assertEquals("Courier", v.font(0, 0).fontName());
		assertTrue(v.font(0, 0).bold());

		// description: text, image and table slices
		assertEquals(3, v.description().slices().size());
		VSpan.TextSlice t = (VSpan.TextSlice) v.description().slices().get(0);
		assertEquals("Intro\n", t.text());
		assertEquals(0, t.fontIx1());
		assertTrue(t.bold() && t.alignCenter() && !t.underline() && !t.numbered());
		assertEquals("http://example.org/", t.url());
		VSpan.ImageSlice img = (VSpan.ImageSlice) v.description().slices().get(1);
		assertEquals("", img.text());
		assertArrayEquals(PNG, VCache.getByteArray(img.imgCacheName()));
		assertEquals(40, img.imgWidth());
		assertTrue(img.alignCenter() && !img.alignRight());
		VSpan.TableSlice tab = (VSpan.TableSlice) v.description().slices().get(2);
		assertEquals(2, tab.nrOfRows());
		assertEquals(4, tab.cells().size());
		assertNull(tab.cells().get(1).span());
		assertEquals("c3", text(tab.cells().get(2).span()));
		assertEquals(2, tab.cells().get(3).span().slices().size());

		assertEquals("Cables", v.section(2));
		assertEquals(2, v.nrOfExams());
		assertEquals(rev < 20 ? "Exam A" : "Main", v.exam(0).name());
		assertEquals(10, v.nrOfQuestions());
		VQuestions qs = v.exam(0).questions();
		for (int i = 0; i < qs.size(); i++)
			assertEquals(at, "Q" + (i < 6 ? i : i + 1) + "?", text(qs.get(i).description()));

		VQuestion0 q0 = (VQuestion0) qs.get(0);
		assertEquals(1, q0.sectionNr());
		assertEquals(2, q0.complexity());
		assertEquals(3, q0.nrOfChoices());
		assertEquals("Green", text(q0.choice(1).text()));
		assertTrue(q0.choice(1).isCorrectAnswer() && !q0.choice(0).isCorrectAnswer());
		assertEquals("Green it is", text(q0.explanation()));
		assertEquals("Fig 1", q0.exhibit(0).name());
		assertArrayEquals(PNG, VCache.getByteArray(q0.exhibit(0).imageName()));

		VQuestion1 q1 = (VQuestion1) qs.get(1);
		assertEquals(4, q1.nrOfChoices());
		assertEquals(2, q1.nrOfAnswers());
		assertTrue(q1.choice(0).isCorrectAnswer() && q1.choice(2).isCorrectAnswer() && !q1.choice(1).isCorrectAnswer());

		VQuestion2 q2 = (VQuestion2) qs.get(2);
		assertEquals(3, q2.nrOfRects());
		assertTrue(q2.rect(1).isChoice() && !q2.rect(2).isChoice());
		assertEquals(20, q2.rect(1).x());
		assertEquals(1, q2.answer(0));
		assertTrue(q2.multipleInstance());
		assertArrayEquals(PNG, VCache.getByteArray(q2.backgroundImageName()));

		VQuestion3 q3 = (VQuestion3) qs.get(3);
		assertEquals(26, q3.shootArea().y2());
		assertEquals("There", text(q3.explanation()));
		assertArrayEquals(PNG, VCache.getByteArray(q3.backgroundImageName()));

		VQuestion4 q4 = (VQuestion4) qs.get(4);
		assertEquals(2, q4.nrOfNodes());
		assertEquals(0, q4.node(1).parentId());
		assertEquals("y", q4.answerChoice(1).name());
		assertEquals(1, q4.nrOfAnswerNodes());
		assertEquals("x", q4.answerNode(0).name());
		assertEquals(1, q4.answerNode(0).parentId());

		VQuestion5 q5 = (VQuestion5) qs.get(5);
		assertEquals(3, q5.nrOfChoiceTitleNames());
		assertEquals("three", q5.answerName(0));
		assertTrue(q5.orderIsImportant());

		VQuestion7 q7 = (VQuestion7) qs.get(6);
		assertEquals("link", q7.connector(0).name());
		assertEquals("B", q7.object(1).name());
		assertEquals(1, q7.connection(0).to());
		assertEquals(60, q7.object(1).x());
		assertEquals(80, q7.objectWidth());

		VQuestion8 q8 = (VQuestion8) qs.get(7);
		assertEquals(Arrays.asList("tcp", "TCP/IP"), q8.blanks());
		assertTrue(q8.ignoreSpaces() && !q8.caseSensivity());

		VQuestion9 q9 = (VQuestion9) qs.get(8);
		assertEquals(2, q9.nrOfHotAreas());
		assertEquals(Arrays.asList(false, true), q9.hotAreaAnswers());
		assertNotNull(q9.background());

		assertEquals(2, v.exam(1).question(0).sectionNr());
		assertEquals("Yes", text(((VQuestion0) v.exam(1).question(0)).choice(0).text()));
	}

	@Test
	public void readsEveryPartAtEachRevisionAndReadsItBackFromTheCache() throws Exception {
		for (int rev : new int[] { 12, 20, 31, 40 }) {
			String name = "Exam " + rev + ".vcx";
			assertEquals("rev " + rev, Vce.VCE_OK, load(ctx, name, full(rev).toBytes()));
			Vce read = Vce.STATIC_IN_MEMORY;
			checkFull(read, rev);

			Vce.initStaticFromCache(ctx, name);
			assertNotSame(read, Vce.STATIC_IN_MEMORY);
			checkFull(Vce.STATIC_IN_MEMORY, rev);
			// equal to the parsed exam once that has been through serialization too (hash tables
			// come back with other capacities)
			byte[] once = serialized((Vce) new ObjectInputStream(new ByteArrayInputStream(serialized(read))).readObject());
			assertArrayEquals(once, serialized(Vce.STATIC_IN_MEMORY));
			VCache.vceDetails details = VCache.getVceDetails(name);
			assertEquals("N10-008", details.vceNumber);
			assertEquals("Networking", details.vceTitle);
		}
	}

	@Test
	public void readsCaseStudyFile() {
		byte[] file = new VceWriter(20).caseStudy()
				.exam("Study",
						setlet("Company", span().text("Story"), q0("S0?", 0, "a", "b"), q8("S1?", "x"))
								.tab("Facts", span().text("Fact text")),
						set(q1("S2?", new int[] { 1 }, "a", "b")))
				.toBytes();
		assertEquals(Vce.VCE_OK, load(ctx, "study.vce", file));
		Vce v = Vce.STATIC_IN_MEMORY;
		assertTrue(v.isCaseStudyBased());
		assertEquals(3, v.nrOfQuestions());
		VSetLet let = v.exam(0).setlet(0);
		assertTrue(let.isTestlet());
		assertEquals("Company", let.title());
		assertEquals("Story", text(let.description()));
		assertEquals("Fact text", text(let.tab(0).text()));
		assertEquals(2, let.nrOfQuestions());
		assertFalse(v.exam(0).setlet(1).isTestlet());
		assertEquals("S2?", text(v.exam(0).setlet(1).question(0).description()));
		assertFalse(v.exam(0).allQuestionsAnswered());
	}

	@Test
	public void readsAcrossTheStreamBuffersEdge() {
		// the header's 32 reserved bytes straddle the stream's 8 KiB buffer
		char[] title = new char[8140];
		Arrays.fill(title, 't');
		byte[] file = new VceWriter(20).header("NR-1", new String(title), 700, 90, "1.0").exam("E", q8("Blank?", "x"))
				.toBytes();
		assertEquals(Vce.VCE_OK, load(ctx, "long.vce", file));
		assertTrue(Vce.STATIC_IN_MEMORY.showDescription());
		assertEquals("Blank?", text(Vce.STATIC_IN_MEMORY.exam(0).question(0).description()));
	}

	@Test
	public void passesOverFontPropertiesItDoesNotUse() {
		byte[] file = new VceWriter(20).font("Courier", true).font("Arial", false, "Charset", "ANSI_CHARSET")
				.exam("E", q8("Blank?", "x")).toBytes();
		assertEquals(Vce.VCE_OK, load(ctx, "fonts.vce", file));
		Vce v = Vce.STATIC_IN_MEMORY;
		assertEquals("Arial", v.font(0, 1).fontName());
		assertTrue(v.font(0, 0).bold() && !v.font(0, 1).bold());
		assertEquals("Blank?", text(v.exam(0).question(0).description()));
		// a file cut inside its fonts is read to its end, not on and on
		load(ctx, "cut.vce", Arrays.copyOf(file, 115));
	}

	@Test
	public void scoresWithNothingProcessedAndHotAreasStayAnsweredWhileOneIsSelected() {
		byte[] file = new VceWriter(20)
				.exam("A", q9("Q9?", new int[][] { { 0, 0, 5, 5 }, { 6, 6, 9, 9 } }, new boolean[] { false, true }, PNG))
				.exam("Empty", new Question[0]).toBytes();
		assertEquals(Vce.VCE_OK, load(ctx, "score.vce", file));
		Vce v = Vce.STATIC_IN_MEMORY;
		assertEquals(0, v.getScorePermil());
		assertEquals(0, v.exam(1).getScorePermil());
		assertEquals(0, v.exam(1).getScorePermil(3));

		VQuestion9 q = (VQuestion9) v.exam(0).question(0);
		q.setUserAnswer(1, 1);
		q.setUserAnswer(7, 7);
		q.setUserAnswer(7, 7); // the second area off again
		assertTrue(q.isAnswered());
		q.setUserAnswer(20, 20); // outside every area
		assertTrue(q.isAnswered());
		q.setUserAnswer(1, 1); // none left
		assertFalse(q.isAnswered());
	}

	@Test
	public void plainVceAndAbsentLicenceFields() {
		assertEquals(Vce.VCE_OK, load(ctx, "plain.vce", new VceWriter(20).toBytes()));
		assertFalse(Vce.STATIC_IN_MEMORY.isVcx());

		assertEquals(Vce.VCE_OK, load(ctx, "bare.vcx", new VceWriter(20).vcx(null, 0, 0, null).toBytes()));
		Vce v = Vce.STATIC_IN_MEMORY;
		assertTrue(v.isVcx());
		assertNull(v.vcxLicense());
		assertNull(v.vcxStartDate());
		assertNull(v.vcxEndDate());
		assertNull(v.vcxPassword());
		assertEquals("NR-1", v.number());
	}

	@Test
	public void refusesBadSignatureMalformedOrTruncatedLicenceAndNewerRevisions() throws Exception {
		// through the download task, which maps the reader's codes
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File dir = ctx.getCacheDir();
		String[] names = { "sig.vcx", "date.vcx", "cut.vcx", "rev.vcx", "good.vcx" };
		byte[][] files = {
				new VceWriter(20).signature(0x12, 0x34).toBytes(),
				new VceWriter(31).vcx("L", 20260230, 0, "").toBytes(),
				Arrays.copyOf(new VceWriter(20).vcx("LICENCE", 20260101, 0, "pw").toBytes(), 20),
				new VceWriter(41).toBytes(),
				new VceWriter(40).vcx("L", 0, 20261231, "").exam("E", q8("?", "x")).toBytes() };
		int[] expected = { VcxDownloadAsync.INVALID_EXTENSION, VcxDownloadAsync.INVALID_EXTENSION,
				VcxDownloadAsync.INVALID_EXTENSION, VcxDownloadAsync.UNSUPPORTED_ERROR, VcxDownloadAsync.RESULT_OK };
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			Files.write(f.toPath(), files[i]);
			VcxDownloadAsync task = new VcxDownloadAsync((VcxDownloadAsync.Listener) null, activity);
			assertEquals(names[i], expected[i], (int) task.doInBackground(f.toURI().toString()));
		}

		// every cut inside the licence part is refused
		byte[] file = new VceWriter(20).vcx("LICENCE", 20260101, 20260202, "pw").toBytes();
		int end = 4 + 4 + 4 + 7 + 8 + 4 + 2;
		for (int cut = 4; cut <= end; cut++)
			assertEquals("cut " + cut, Vce.VCE_INVALID, load(ctx, "cut" + cut + ".vcx", Arrays.copyOf(file, cut)));
		assertEquals(Vce.VCE_OK, load(ctx, "whole.vcx", file));

		// a refused file leaves its cache folder without an exam
		Vce.initStaticFromCache(ctx, "cut4.vcx");
		assertNull(Vce.STATIC_IN_MEMORY);
		VcxDownloadAsync task = new VcxDownloadAsync((VcxDownloadAsync.Listener) null, activity);
		assertEquals(VcxDownloadAsync.RESULT_ERROR, (int) task.doInBackground("", "cut4.vcx"));
	}
}

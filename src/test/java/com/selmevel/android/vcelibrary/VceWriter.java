package com.selmevel.android.vcelibrary;

import android.content.Context;

import com.selmevel.android.common.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.crypto.Cipher;

/**
 * Test-side writer of exam files in the byte layout the readers of this package expect, so tests
 * need no binary data. Usage:
 * <pre>
 * byte[] file = new VceWriter(20)                      // revision: 10..30, 31 or 40
 *     .vcx("LIC-1", 20260101, 20271231, "pw")          // a .vcx with a licence part; default .vce
 *     .header("NR-1", "Title", 700, 90, "1.0")
 *     .description(VceWriter.span().text("Hi\n").image(VceWriter.PNG).table(1, 2, "a", "b"))
 *     .section(1, "Part one")
 *     .exam("Exam A", VceWriter.q0("Which?", 1, "A", "B").section(1).explanation("Because"))
 *     .toBytes();
 * int code = VceWriter.load(context, "file:///x/name.vcx", file);  // Vce.initStaticFromFile
 * </pre>
 * Questions: q0..q5, q7..q9 (type 6 is not read). Case-study files: {@link #caseStudy()},
 * then {@link #exam(String, SetLet...)} with {@link #setlet} / {@link #set}.
 * Keep texts ASCII (the readers use the platform charset). Images of types 2, 3, 9, exhibits and
 * spans are only read right when the VCache directory is set (Vce.initStaticFromFile sets it).
 */
public final class VceWriter {
	/** A 4x4 blue PNG. */
	public static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mMwSDgARwzEcQAZUhUBRb1pFQAAAABJRU5ErkJggg==");

	/** Text slice flags, in the order VSpan reads them. */
	public static final int BOLD = 1, UNDERLINE = 2, LARGE = 4, MONO = 8, CENTER = 16, INDENT30 = 32,
			BULLETS = 64, NUMBERED = 128, NUMBERED_FIRST = 256;

	private static final int KEY1 = 0x11, KEY2 = 0x91; // rev 40 key selectors: < 128 is key 1

	private final int mRev, mSubRev;
	private int mSig0 = 0x85, mSig1 = 0xA8;
	private String mLicense = "", mVcxPassword = "";
	private int mStart, mEnd;
	private boolean mCaseStudy, mShowDescription = true;
	private String mNumber = "NR-1", mTitle = "Title", mVersion = "1.0", mPassword;
	private int mScore = 700, mTimeLimit = 90;
	private final List<String[]> mFonts = new ArrayList<>();
	private Span mDescription = span();
	private final List<Object[]> mSections = new ArrayList<>();
	private final List<Consumer<Top>> mExams = new ArrayList<>();
	private byte[] mKey1, mKey2;

	/** @param rev 10 * revision + sub-revision, as in the file's bytes 3 and 4 (e.g. 20, 30, 31, 40) */
	public VceWriter(int rev) {
		mRev = rev / 10;
		mSubRev = rev % 10;
	}

	/** Any two signature bytes (B9 01 is .vcx, 85 A8 .vce, others are refused). */
	public VceWriter signature(int byte0, int byte1) {
		mSig0 = byte0;
		mSig1 = byte1;
		return this;
	}

	/** A .vcx file; null or "" = absent string, 0 = absent date, dates as yyyymmdd. */
	public VceWriter vcx(String license, int startDate, int endDate, String password) {
		mSig0 = 0xB9;
		mSig1 = 0x01;
		mLicense = license == null ? "" : license;
		mStart = startDate;
		mEnd = endDate;
		mVcxPassword = password == null ? "" : password;
		return this;
	}

	public VceWriter header(String number, String title, int passScore, int timeLimit, String version) {
		mNumber = number;
		mTitle = title;
		mScore = passScore;
		mTimeLimit = timeLimit;
		mVersion = version;
		return this;
	}

	public VceWriter showDescription(boolean show) {
		mShowDescription = show;
		return this;
	}

	/** The exam's own password (the header's password block). */
	public VceWriter password(String password) {
		mPassword = password;
		return this;
	}

	/** Adds a font to font set 0 (its index is the number of fonts added before). */
	public VceWriter font(String name, boolean bold) {
		return font(name, bold, null, null);
	}

	/** A font with a property the reader passes over (an identifier value) before its name. */
	public VceWriter font(String name, boolean bold, String property, String ident) {
		mFonts.add(new String[] { bold ? "B" : "N", name, property, ident });
		return this;
	}

	public VceWriter description(Span description) {
		mDescription = description;
		return this;
	}

	public VceWriter section(int nr, String name) {
		mSections.add(new Object[] { nr, name });
		return this;
	}

	/** Set-lets instead of plain question lists for every exam. */
	public VceWriter caseStudy() {
		mCaseStudy = true;
		return this;
	}

	public VceWriter exam(String name, Question... questions) {
		mExams.add(t -> {
			examHead(t, name);
			questions(t, questions);
		});
		return this;
	}

	public VceWriter exam(String name, SetLet... setlets) {
		mExams.add(t -> {
			examHead(t, name);
			t.i32(setlets.length);
			for (SetLet s : setlets)
				s.write(t);
		});
		return this;
	}

	public byte[] toBytes() {
		Top t = new Top(mRev, mSubRev);
		t.b(mSig0);
		t.b(mSig1);
		t.b(mRev);
		t.b(mSubRev);
		if (t.rev > 40)
			return t.out.toByteArray();
		if (mSig0 == 0xB9 && mSig1 == 0x01) {
			Blk b = new Blk(t);
			b.str(mLicense);
			b.i32(mStart);
			b.i32(mEnd);
			b.str(mVcxPassword);
			t.block(b, false);
		}
		if (t.rev >= 40) {
			Random r = new Random(t.rev);
			mKey1 = new byte[61];
			mKey2 = new byte[97];
			r.nextBytes(mKey1);
			r.nextBytes(mKey2);
			t.len(mKey1.length);
			t.raw(mKey1);
			byte[] enc = rsaEncrypt(mKey2);
			t.len(enc.length);
			t.raw(enc);
		}
		t.bool(mCaseStudy);
		t.str(mNumber);
		t.str(mTitle);
		t.i32(mScore);
		t.i32(mTimeLimit);
		t.str(mVersion);
		t.raw(new byte[32]);
		t.bool(mShowDescription);
		t.bool(mPassword != null);
		if (mPassword != null) {
			Blk b = new Blk(t);
			b.str(mPassword);
			t.block(b, true);
		}
		t.len(0); // filler
		Blk fonts = new Blk(t);
		fonts.i32(mFonts.size());
		for (String[] f : mFonts) {
			fonts.raw(new byte[15]);
			fonts.b(0);
			fonts.raw(new byte[10]);
			if (f[2] != null) {
				fonts.field(f[2]);
				fonts.b(7);
				fonts.field(f[3]);
			}
			fonts.field("FontName");
			fonts.b(0);
			fonts.field(f[1]);
			if (f[0].equals("B")) {
				fonts.field("Style");
				fonts.b(0);
				fonts.field("fsBold");
				fonts.b(0);
			}
			fonts.b(0);
		}
		t.block(fonts, true);
		t.span(mDescription);
		t.i32(mSections.size());
		for (Object[] s : mSections) {
			t.i32((Integer) s[0]);
			t.str((String) s[1]);
		}
		t.i32(mExams.size());
		for (Consumer<Top> e : mExams)
			e.accept(t);
		t.i32(0); // trailer
		return t.out.toByteArray();
	}

	/** Reads a file as the download tasks do: Vce.initStaticFromFile; returns its code. */
	public static int load(Context context, String fileName, byte[] file) {
		return Vce.initStaticFromFile(context, null, fileName, new BufferedInputStream(new ByteArrayInputStream(file)),
				file.length);
	}

	private void examHead(Top t, String name) {
		t.b(0);
		if (mRev != 1)
			t.str(name);
	}

	private static void questions(Top t, Question[] questions) {
		t.i32(questions.length);
		for (Question q : questions) {
			switch (t.mRev) {
			case 3:
				t.b(0);
			case 2:
			case 4:
				t.len(0);
				break;
			default:
				break;
			}
			t.b(q.mType);
			t.i32(q.mSection);
			t.i32(q.mComplexity);
			t.i32(q.mExhibits.size());
			q.mBody.accept(t);
		}
	}

	private byte[] rsaEncrypt(byte[] plain) {
		try {
			Field f = Class.forName("com.selmevel.android.common.Const").getDeclaredField("v40table");
			f.setAccessible(true);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec((byte[]) f.get(null)));
			PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, pub);
			return c.doFinal(plain);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- spans

	public static Span span() {
		return new Span();
	}

	/** Rich text, written as VSpan reads it. */
	public static final class Span {
		private final List<Consumer<Blk>> mSlices = new ArrayList<>();

		public Span text(String text) {
			return text(text, -1, 0, null);
		}

		/** @param flags BOLD | UNDERLINE | ... ; url null for none */
		public Span text(String text, int fontIx1, int flags, String url) {
			mSlices.add(o -> {
				o.b(0);
				o.str(text);
				o.i32(fontIx1);
				o.i32(-1);
				for (int k = 0; k < 9; k++)
					o.bool((flags & (1 << k)) != 0);
				o.str(url == null ? "" : url);
			});
			return this;
		}

		public Span image(byte[] data) {
			return image(data, 0, 0, false, false);
		}

		public Span image(byte[] data, int width, int height, boolean alignCenter, boolean alignRight) {
			mSlices.add(o -> {
				o.b(1);
				o.i32(width);
				o.i32(height);
				o.bool(alignCenter);
				o.bool(alignRight);
				o.i32(data.length);
				o.raw(data);
			});
			return this;
		}

		/** A table with black 1 px borders, padding 2; cells in row-major order. */
		public Span table(int rows, int cols, String... cells) {
			Span[] spans = new Span[cells.length];
			for (int i = 0; i < cells.length; i++)
				spans[i] = cells[i] == null ? null : span().text(cells[i]);
			return table(rows, cols, spans);
		}

		/** Cells without borders' sizes: white, centred, all borders, no column span; null = empty. */
		public Span table(int rows, int cols, Span... cells) {
			mSlices.add(o -> {
				o.b(2);
				o.i32(rows);
				o.i32(cols);
				o.i32(2);
				o.i32(1);
				o.i32(0xFF000000);
				o.i32(cells.length);
				for (Span c : cells) {
					o.i32(0);
					o.i32(0);
					o.i32(0);
					o.b(0);
					o.i32(0xFFFFFFFF);
					for (int k = 0; k < 4; k++)
						o.bool(true);
					o.bool(c != null);
					if (c != null)
						c.write(o);
				}
			});
			return this;
		}

		void write(Blk o) {
			o.i32(mSlices.size());
			for (Consumer<Blk> s : mSlices)
				s.accept(o);
		}
	}

	// ---------------------------------------------------------------- questions

	/** One question; the common parts are set on it, the body by its factory. */
	public static final class Question {
		final int mType;
		int mSection = -1, mComplexity = 1;
		Span mDescription, mExplanation, mCaseStudy;
		String mCaseStudyTitle = "";
		final List<Object[]> mExhibits = new ArrayList<>();
		Consumer<Top> mBody;

		Question(int type, String description) {
			mType = type;
			mDescription = span().text(description);
		}

		public Question section(int nr) {
			mSection = nr;
			return this;
		}

		public Question complexity(int complexity) {
			mComplexity = complexity;
			return this;
		}

		public Question description(Span description) {
			mDescription = description;
			return this;
		}

		public Question explanation(String explanation) {
			mExplanation = span().text(explanation);
			return this;
		}

		/** Types 0 and 1 only, and only read together with an explanation. */
		public Question caseStudy(String title, Span text) {
			mCaseStudyTitle = title;
			mCaseStudy = text;
			return this;
		}

		public Question exhibit(String name, byte[] image) {
			mExhibits.add(new Object[] { name, image });
			return this;
		}

		void exhibits(Top t) {
			if (mExhibits.isEmpty())
				return;
			Blk b = new Blk(t);
			for (Object[] e : mExhibits) {
				byte[] name = ((String) e[0]).getBytes(StandardCharsets.UTF_8);
				b.len(name.length);
				b.raw(name);
				b.b(0);
				b.len(((byte[]) e[1]).length);
				b.raw((byte[]) e[1]);
			}
			t.block(b, true);
		}

		void descAndExp(Top t) {
			Blk b = new Blk(t);
			mDescription.write(b);
			if (mExplanation != null)
				mExplanation.write(b);
			b.i32(0);
			t.block(b, true);
		}

		// description, [case study], choices, [explanation], 4 trailer bytes
		void choiceSpans(Top t, String[] choices) {
			Blk b = new Blk(t);
			mDescription.write(b);
			if (mCaseStudy != null)
				mCaseStudy.write(b);
			for (String c : choices)
				span().text(c).write(b);
			if (mExplanation != null)
				mExplanation.write(b);
			b.i32(0);
			t.block(b, true);
		}
	}

	/** Single answer; answer = index of the right choice. */
	public static Question q0(String description, int answer, String... choices) {
		Question q = new Question(0, description);
		q.mBody = t -> {
			q.choiceSpans(t, choices);
			Blk a = new Blk(t);
			a.b('A' + answer);
			t.block(a, true);
			q.exhibits(t);
			t.i32(choices.length);
			t.bool(true);
			t.raw(new byte[2]);
			t.str(q.mCaseStudyTitle);
		};
		return q;
	}

	/** Multiple answers. */
	public static Question q1(String description, int[] answers, String... choices) {
		Question q = new Question(1, description);
		q.mBody = t -> {
			q.choiceSpans(t, choices);
			Blk a = new Blk(t);
			for (int i : answers)
				a.b('A' + i);
			t.block(a, true);
			q.exhibits(t);
			t.i32(choices.length);
			t.bool(true);
			t.bool(true);
			t.b(0);
			t.str(q.mCaseStudyTitle);
		};
		return q;
	}

	/**
	 * Select and place. rects: {kind (1 choice, 2 answer), group, x1, y1, x2, y2};
	 * answers[i]: the choice rect index for answer rect i.
	 */
	public static Question q2(String description, int[][] rects, int[] answers, boolean multipleInstance, byte[] image) {
		Question q = new Question(2, description);
		q.mBody = t -> {
			Blk r = new Blk(t);
			r.i32(rects.length);
			for (int[] x : rects) {
				r.b(x[0]);
				for (int k = 1; k < 6; k++)
					r.i32(x[k]);
			}
			t.block(r, true);
			Blk a = new Blk(t);
			a.ints(answers);
			t.block(a, true);
			q.exhibits(t);
			q.descAndExp(t);
			t.b(0);
			t.bool(multipleInstance);
			t.str(image);
		};
		return q;
	}

	/** Point and shoot: the right area and the background image. */
	public static Question q3(String description, int x1, int y1, int x2, int y2, byte[] image) {
		Question q = new Question(3, description);
		q.mBody = t -> {
			t.len(0);
			Blk b = new Blk(t);
			b.i32(x1);
			b.i32(y1);
			b.i32(x2);
			b.i32(y2);
			t.block(b, true);
			q.exhibits(t);
			q.descAndExp(t);
			t.raw(new byte[2]);
			t.str(image);
		};
		return q;
	}

	/**
	 * Build a tree: nodes with their parent node (-1 = root); choices; answerParents[i] = the
	 * node choice i belongs under, -1 = not used (no multiple instances).
	 */
	public static Question q4(String description, String[] nodes, int[] nodeParents, String[] choices, int[] answerParents) {
		Question q = new Question(4, description);
		q.mBody = t -> {
			Blk b = new Blk(t);
			b.i32(nodes.length);
			for (int i = 0; i < nodes.length; i++) {
				b.str(nodes[i]);
				b.i32(0);
				b.bool(true);
				b.i32(nodeParents[i]);
			}
			b.i32(choices.length);
			for (String c : choices)
				b.str(c);
			t.block(b, true);
			Blk a = new Blk(t);
			a.i32(answerParents.length);
			for (int p : answerParents)
				a.i32(p);
			t.block(a, true);
			q.exhibits(t);
			t.bool(false);
			t.str("Choices");
			t.str("Tree");
			q.descAndExp(t);
			t.raw(new byte[2]);
		};
		return q;
	}

	/** Build a list: answers = choice indexes in the right order (order is important). */
	public static Question q5(String description, String[] choices, int[] answers) {
		Question q = new Question(5, description);
		q.mBody = t -> {
			Blk b = new Blk(t);
			b.i32(choices.length);
			for (String c : choices)
				b.str(c);
			t.block(b, true);
			Blk a = new Blk(t);
			a.ints(answers);
			t.block(a, true);
			q.exhibits(t);
			t.b(0);
			t.str("Choices");
			t.str("List");
			q.descAndExp(t);
			t.bool(true);
			t.bool(false);
		};
		return q;
	}

	/**
	 * Connect objects: connectors (both directions), objects, connections {from, to, connector}.
	 */
	public static Question q7(String description, String[] connectors, String[] objects, int[][] connections) {
		Question q = new Question(7, description);
		q.mBody = t -> {
			Blk b = new Blk(t);
			b.i32(connectors.length);
			for (String c : connectors) {
				b.str(c);
				b.b(0);
			}
			b.i32(objects.length);
			for (String o : objects)
				b.str(o);
			t.block(b, true);
			Blk c = new Blk(t);
			c.i32(connections.length);
			for (int[] x : connections) {
				c.i32(x[0]);
				c.i32(x[1]);
				c.i32(x[2]);
				c.b(1);
			}
			t.block(c, true);
			q.exhibits(t);
			q.descAndExp(t);
			Blk p = new Blk(t);
			for (int i = 0; i < objects.length + connections.length; i++) {
				p.i32(10 + 50 * i);
				p.i32(20);
			}
			t.block(p, true);
			t.str("Connectors");
			t.i32(30);
			t.i32(80);
		};
		return q;
	}

	/** Fill in the blank: the accepted answers (case-insensitive, spaces ignored, trimmed). */
	public static Question q8(String description, String... blanks) {
		Question q = new Question(8, description);
		q.mBody = t -> {
			q.descAndExp(t);
			Blk b = new Blk(t);
			for (String s : blanks)
				b.str(s);
			b.i32(0);
			t.block(b, true);
			q.exhibits(t);
			t.i32(0);
			t.bool(false);
			t.bool(true);
			t.bool(true);
		};
		return q;
	}

	/** Hot areas {x1, y1, x2, y2}, which of them are right, and the background image. */
	public static Question q9(String description, int[][] areas, boolean[] answers, byte[] image) {
		Question q = new Question(9, description);
		q.mBody = t -> {
			Blk b = new Blk(t);
			b.i32(areas.length);
			for (int[] a : areas)
				for (int k = 0; k < 4; k++)
					b.i32(a[k]);
			t.block(b, true);
			Blk a = new Blk(t);
			a.i32(answers.length);
			for (boolean x : answers)
				a.bool(x);
			t.block(a, true);
			q.exhibits(t);
			q.descAndExp(t);
			t.raw(new byte[2]);
			t.str(image);
		};
		return q;
	}

	// ---------------------------------------------------------------- set-lets

	/** A testlet: title, its text (one tab per tab(...)), time limit 0, no exhibits. */
	public static SetLet setlet(String title, Span text, Question... questions) {
		return new SetLet(true, title, text, questions);
	}

	/** A plain set of questions. */
	public static SetLet set(Question... questions) {
		return new SetLet(false, "", null, questions);
	}

	public static final class SetLet {
		private final boolean mIsLet;
		private final String mTitle;
		private final Span mText;
		private final Question[] mQuestions;
		private final List<Object[]> mTabs = new ArrayList<>();

		SetLet(boolean isLet, String title, Span text, Question[] questions) {
			mIsLet = isLet;
			mTitle = title;
			mText = text;
			mQuestions = questions;
		}

		public SetLet tab(String title, Span text) {
			mTabs.add(new Object[] { title, text });
			return this;
		}

		void write(Top t) {
			t.bool(mIsLet);
			t.i32(0);
			if (mIsLet) {
				t.str(mTitle);
				t.i32(0);
				t.block(new Blk(t), true); // study exhibits: always a block
				t.span(mText);
				t.i32(mTabs.size());
				for (Object[] tab : mTabs) {
					t.str((String) tab[0]);
					t.i32(0);
					t.span((Span) tab[1]);
				}
			}
			questions(t, mQuestions);
		}
	}

	// ---------------------------------------------------------------- encoding

	/** Mirrors VBytes.decodeByte: gives the stored byte that decodes to a value. */
	private static final class Coder {
		private final int rev;
		int prevByte, prevXor, prevPos;

		Coder(int rev) {
			this.rev = rev;
		}

		int enc(int value) {
			int stored;
			if (rev > 30) {
				prevXor = Utils.getxor(rev, prevByte, prevXor, 0, prevPos);
				stored = (value ^ prevXor) & 255;
				prevByte = stored;
			} else {
				stored = (value ^ (prevPos % 256)) & 255;
			}
			prevPos++;
			return stored;
		}
	}

	/** Bytes as one reader (the file, or one block's content) sees them. */
	private static class Bytes {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int mRev, rev;
		final Coder coder;

		Bytes(int mRev, int mSubRev) {
			this.mRev = mRev;
			rev = mRev * 10 + mSubRev;
			coder = new Coder(rev);
		}

		final void b(int v) {
			out.write(v);
		}

		final void bool(boolean v) {
			b(v ? 1 : 0);
		}

		final void i32(int v) {
			b(v);
			b(v >> 8);
			b(v >> 16);
			b(v >> 24);
		}

		final void ints(int[] v) {
			i32(v.length);
			for (int x : v)
				i32(x);
		}

		final void raw(byte[] d) {
			out.write(d, 0, d.length);
		}

		// as VBytes.readLen reads it
		final void len(int n) {
			coder.prevPos = 0;
			if (mRev == 3 || mRev == 4) {
				b(coder.enc(0));
				for (int k = 0; k < 4; k++)
					b(coder.enc((n >> (8 * k)) & 255));
			} else {
				i32(n);
			}
		}
	}

	/** A block's decoded content. */
	private static final class Blk extends Bytes {
		Blk(Bytes parent) {
			super(parent.mRev, parent.rev % 10);
		}

		void str(String s) {
			byte[] d = s.getBytes(StandardCharsets.UTF_8);
			len(d.length);
			raw(d);
		}

		void field(String s) {
			b(s.length());
			raw(s.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** The file itself. */
	private final class Top extends Bytes {
		Top(int mRev, int mSubRev) {
			super(mRev, mSubRev);
		}

		void str(String s) {
			str(s.getBytes(StandardCharsets.UTF_8));
		}

		// readString, or an encoded image (VCache.saveEncodedByteArray)
		void str(byte[] d) {
			if (d.length == 0) {
				len(0);
			} else if (rev >= 40) {
				len(d.length + 1);
				b(KEY1);
				for (int i = 0; i < d.length; i++)
					b(d[i] ^ mKey1[i % mKey1.length]);
			} else {
				len(d.length);
				for (byte x : d)
					b(coder.enc(x & 255));
			}
		}

		void span(Span s) {
			Blk b = new Blk(this);
			s.write(b);
			block(b, true);
		}

		// as VBlock reads it
		void block(Blk content, boolean doXor) {
			byte[] d = content.out.toByteArray();
			boolean v40 = doXor && rev >= 40;
			len(d.length + (v40 ? 1 : 0));
			if (v40)
				b(KEY2);
			int pb = coder.prevByte, px = coder.prevXor;
			for (int i = 0; i < d.length; i++) {
				int p = d[i] & 255;
				if (!doXor) {
					b(p);
				} else if (rev >= 40) {
					b(p ^ mKey2[i % mKey2.length]);
				} else if (rev > 30) {
					px = Utils.getxor(rev, pb, px, 0, i + 5);
					pb = (p ^ px) & 255;
					b(pb);
				} else {
					b(p ^ (i % 256));
				}
			}
		}
	}
}

/*
 * Tests that drive PdfAddWaterMark.main with command-line options and check the PDFs it writes.
 * Each test builds its input PDFs with iText in a fresh temporary folder, runs main, then reopens
 * the output with PdfReader and inspects extracted text or text positions. Every test writes to
 * the same out.pdf path in its own folder.
 */
package handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfAddWaterMarkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a PDF whose page i shows "label i". */
	private String pdf(String label, int pages) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so each label can be used only
		// once per test.
		File file = tmp.newFile(label + ".pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (int i = 1; i <= pages; i++) {
			// iText skips newPage on a still-empty page, so the document ends with exactly the
			// requested number of pages.
			document.newPage();
			document.add(new Paragraph(label + " " + i));
		}
		document.close();
		return file.getPath();
	}

	/**
	 * The path is rebuilt on every call and the file is not created here, so tests can call out()
	 * repeatedly and leave creation to main.
	 */
	private String out() {
		return new File(tmp.getRoot(), "out.pdf").getPath();
	}

	private static String text(PdfReader reader, int page) throws Exception {
		return PdfTextExtractor.getTextFromPage(reader, page);
	}

	@Test
	public void watermarkOnEveryPage() throws Exception {
		String in = pdf("src", 2);
		PdfAddWaterMark.main(new String[] { "-i", in, "-o", out(), "-w", "DRAFT" });
		PdfReader reader = new PdfReader(out());
		assertEquals(2, reader.getNumberOfPages());
		for (int i = 1; i <= 2; i++) {
			String page = text(reader, i);
			assertTrue(page.contains("src " + i));
			assertTrue(page.contains("DRAFT"));
		}
		// The result can't be moved onto a folder that holds files: that must fail, not pass.
		File taken = tmp.newFolder("taken.pdf");
		// Putting a file inside makes the folder non-empty, so a rename onto it cannot replace it.
		new File(taken, "keep").createNewFile();
		assertThrows(IOException.class,
				() -> PdfAddWaterMark.main(new String[] { "-i", in, "-o", taken.getPath(), "-w", "DRAFT" }));
	}

	@Test
	public void footerLinesAt40And32And24() throws Exception {
		PdfAddWaterMark.main(new String[] { "-i", pdf("src", 2), "-o", out(), "-f", "a\nb\nc" });
		PdfReader reader = new PdfReader(out());
		for (int i = 1; i <= 2; i++) {
			final Map<String, Float> baselines = new HashMap<String, Float>();
			new PdfReaderContentParser(reader).processContent(i, new RenderListener() {
				public void renderText(TextRenderInfo info) {
					// I2 is the y coordinate of the baseline start, keyed by text chunk, so each
					// footer line must render as its own chunk.
					baselines.put(info.getText(), info.getBaseline().getStartPoint().get(Vector.I2));
				}
				public void beginTextBlock() {}
				public void endTextBlock() {}
				public void renderImage(ImageRenderInfo info) {}
			});
			// Footer lines start at y=40 and step down 8 units per line: "a" at 40, "b" at 32, "c"
			// at 24.
			assertEquals(40f, baselines.get("a"), 0.01f);
			assertEquals(32f, baselines.get("b"), 0.01f);
			assertEquals(24f, baselines.get("c"), 0.01f);
		}
	}

	@Test
	public void adPageGoesFirst() throws Exception {
		PdfAddWaterMark.main(new String[] { "-i", pdf("src", 2), "-o", out(), "-s", pdf("ad", 2) });
		PdfReader reader = new PdfReader(out());
		// The ad PDF has two pages but the total is three, so only its first page is inserted
		// ahead of the two source pages.
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("ad 1"));
		assertTrue(text(reader, 2).contains("src 1"));
		assertTrue(text(reader, 3).contains("src 2"));
	}

	@Test
	public void marksAndAdTogether() throws Exception {
		PdfAddWaterMark.main(new String[] { "-i", pdf("src", 2), "-o", out(), "-w", "DRAFT", "-f", "foot",
				"-s", pdf("ad", 1) });
		PdfReader reader = new PdfReader(out());
		assertEquals(3, reader.getNumberOfPages());
		// An exact match shows that the ad page gets neither the watermark nor the footer.
		assertEquals("ad 1", text(reader, 1));
		for (int i = 2; i <= 3; i++) {
			String page = text(reader, i);
			assertTrue(page.contains("src " + (i - 1)));
			assertTrue(page.contains("DRAFT"));
			assertTrue(page.contains("foot"));
		}
		// No sibling files with the .wm or .ad suffix may remain beside the output.
		assertFalse(new File(out() + ".wm").exists());
		assertFalse(new File(out() + ".ad").exists());
	}

	@Test
	public void missingOptionsWriteNoFile() throws Exception {
		String in = pdf("src", 1);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush with UTF-8 makes the captured bytes decode back to the same message.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PdfAddWaterMark.main(new String[] { "-i", in, "-o", out() });
			PdfAddWaterMark.main(new String[] { "-i", in, "-w", "DRAFT" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("水印、脚注和广告至少应设置一项\n水印、脚注和广告至少应设置一项\n",
				printed.toString("UTF-8").replace("\r", ""));
		// Only the input PDF remains, so neither call wrote an output file.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void helpListsOptions() throws Exception {
		// The help run uses a separate JVM with the same class path so its output and exit status
		// are captured apart from this test's process.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "handle.PdfAddWaterMark", "-h").redirectErrorStream(true).start();
		// The output is read fully before waitFor, so a full pipe cannot block the child; stderr
		// is merged, so help printed on either stream counts.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		for (String option : new String[] { "-i", "-o", "-s", "-w", "-f" }) {
			// Each option must appear followed by a comma, for example "-i,".
			assertTrue(printed, printed.contains(option + ","));
		}
	}
}

/*
 * Command-line tool that writes a processed copy of an input PDF in up to two stages, each writing
 * a temporary file next to the output path. The first stage, run when a watermark or footer is
 * given, draws translucent text on top of every page. The second stage, run when an ad PDF is
 * given, writes that PDF's first page followed by every page of the previous stage's file, or of
 * the input if no first stage ran. The last temporary file produced is then moved onto the output
 * path.
 */
package handle;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PdfAddWaterMark {
	public static void main(String[] args) throws ParseException, IOException, DocumentException {
		CommandLineParser parser = new BasicParser();
		Options options = new Options();
		options.addOption("i", "pdfin", true, "input pdf file");
		options.addOption("o", "pdfout", true, "output pdf file");
		options.addOption("s", "stamp", true, "ad pdf file, its first page goes in front");
		options.addOption("w", "watermark", true, "watermark");
		options.addOption("f", "foot", true, "foot content");
		options.addOption("h", "help", false, "print this help");

		CommandLine commandLine = parser.parse(options, args);
		// help
		if (commandLine.hasOption('h')) {
			System.out.println("Help Message");
			System.out.println("");
			new HelpFormatter().printHelp("PdfAddWaterMark", options);
			System.exit(0);
		}

		// Both input and output are required, plus at least one of stamp, watermark or footer;
		// otherwise the message is printed and nothing is written.
		if (!commandLine.hasOption('i') || !commandLine.hasOption('o')
				|| !(commandLine.hasOption('s') || commandLine.hasOption('w') || commandLine.hasOption('f'))) {
			System.out.println("水印、脚注和广告至少应设置一项");
			return;
		}

		String pdfin = commandLine.getOptionValue('i');
		String pdfout = commandLine.getOptionValue('o');
		String stamp = commandLine.getOptionValue('s');
		String watermark = commandLine.getOptionValue('w');
		String foot = commandLine.getOptionValue('f');

		System.out.println("pdf in\t:" + pdfin);
		System.out.println("pdf out\t:" + pdfout);
		System.out.println("stamp\t:" + stamp);
		System.out.println("watermark\t:" + watermark);
		System.out.println("foot\t:" + foot);

		// 中间文件保存在本地文件系统而不是内存中
		String tmpwater = null;
		String tmpad = null;
		// 添加水印
		if (watermark != null || foot != null) {
			// 中间文件
			tmpwater = pdfout + ".wm";
			// 读取原始pdf
			PdfReader reader = new PdfReader(pdfin);
			// Each newline-separated piece becomes one footer line; "a\nb" draws "a" at y=40 and
			// "b" at y=32.
			String[] footContent = foot != null ? foot.split("\n") : null;
			// 想要在原文档中间插入字符，需要使用PdfStamper
			PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(tmpwater));
			// 设置字体
			BaseFont base = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			// 读取原文档页面数量
			int total = reader.getNumberOfPages() + 1;
			// 依次对每页文档进行操作
			for (int i = 1; i < total; i++) {
				// 按每页的页面尺寸创建文档
				Document document = new Document(reader.getPageSize(i));

				// 在内容上方加水印
				PdfContentByte under = stamper.getOverContent(i);
				// 保存当前图形状态
				under.saveState();
				// The 0.2 fill opacity is set before both the watermark and the footer branches,
				// so both are drawn translucent.
				PdfGState gs = new PdfGState();
				// 设置透明度为0.2
				gs.setFillOpacity(0.2F);
				under.setGState(gs);
				// 开始写入文本
				under.beginText();
				// 水印
				if (watermark != null) {
					under.setColorFill(BaseColor.RED);
					under.setFontAndSize(base, 140);
					// For a 600 by 800 page the anchor is (320, 400), rotated 55 degrees and
					// centred there.
					float high =  document.getPageSize().getHeight() / 2;
					float width = document.getPageSize().getWidth() / 2 + 20;
					// 设置水印文字，位置，旋转度
					under.showTextAligned(Element.ALIGN_CENTER, watermark, width, high, 55);
				}

				// 脚注
				if (footContent != null) {
					under.setColorFill(BaseColor.LIGHT_GRAY);
					under.setFontAndSize(base, 8);
					// 距离底部间隔
					float high =  40;
					float width = document.getPageSize().getWidth() / 2;
					// 设置脚注文字，位置，每行向下偏移8
					for (int j = 0; j < footContent.length; ++j) {
						under.showTextAligned(Element.ALIGN_CENTER, footContent[j], width, high - j * 8, 0);
					}
				}
				// 结束设置
				under.endText();
				// Pairs with the saveState above so each page's graphics state stays balanced.
				under.restoreState();

			}
			// Closing the stamper writes the watermarked temporary file.
			stamper.close();
			reader.close();
		}

		// 添加广告
		if (stamp != null) {
			tmpad = pdfout + ".ad";
			// Chains stages: the watermarked temporary file is used when it was created.
			PdfReader reader = new PdfReader(tmpwater != null? tmpwater: pdfin);
			// 以第一页的尺寸创建输出文档
			Document document = new Document(reader.getPageSize(1));
			PdfCopy copy = new PdfCopy(document, new FileOutputStream(tmpad));
			document.open();
			// 读取广告，其第一页放在最前面
			PdfReader adreader = new PdfReader(stamp);
			document.newPage();
			// Only page 1 of the ad file is inserted, before the input's pages in their original
			// order.
			PdfImportedPage page = copy.getImportedPage(adreader, 1);
			copy.addPage(page);
			
			int n = reader.getNumberOfPages();
			for (int j = 1; j <= n; j++) {
				document.newPage();
				PdfImportedPage page2 = copy.getImportedPage(reader, j);
				copy.addPage(page2);
			}

			document.close();
			adreader.close();
			reader.close();
		}

		File tmpFileAD = tmpad != null? new File(tmpad): null;
		File tmpFileWM = tmpwater != null? new File(tmpwater): null;
		File dest = new File(pdfout);
		// The ad file already contains the watermark, so it wins and the watermark temporary file
		// is deleted, which also makes the next check fail.
		if(tmpFileAD != null && tmpFileAD.exists()) {
			Files.move(tmpFileAD.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if(tmpFileWM != null) {
				tmpFileWM.delete();
			}
			
		}
		// Reached with an existing file only when no ad stage ran.
		if(tmpFileWM != null && tmpFileWM.exists()) {
			Files.move(tmpFileWM.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		
	}
}

/*
 * Exports Pageable documents to a PDF file the user picks, using iText. Each method asks for a
 * file, confirms before replacing an existing one, and opens a Document on a PdfWriter. For every
 * page, the page's Printable then draws onto a Graphics2D backed by the PDF content, so the same
 * drawing code serves both paper and PDF. Cancelling either dialog writes nothing; any failure
 * shows an error message, and the stream is closed in every case.
 */
package dvns.util.print;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class PrintToPDF {

	public static void bookToPDF(Component parent,Pageable pageable){
		FileOutputStream fos=null;
		try{
			JFileChooser jfc=UIUtils.JFC("","Export to file",".pdf",1);
			if (jfc.showSaveDialog(parent)!=JFileChooser.APPROVE_OPTION){
				return;
			}
			if (jfc.getSelectedFile().exists()){
				if (JOptionPane.showConfirmDialog(
							parent,
							"Replace file?",
							"Confirm",
							JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION){
					return;
				}
			}

			fos=new FileOutputStream(jfc.getSelectedFile());

			Document document=new Document(PageSize.LETTER);
			// The page size is fixed once, from page 0: letter, rotated when that page is
			// landscape, for every page.
			if (pageable.getPageFormat(0).getOrientation()==PageFormat.LANDSCAPE){
				document=new Document(PageSize.LETTER.rotate());
			}
			PdfWriter writer=PdfWriter.getInstance(document,fos);
			document.open();

			// we'll use this over and over again here
			DefaultFontMapper mapper=new DefaultFontMapper();
			for (int i=0;i<pageable.getNumberOfPages();i++){
				// Opening the document already starts the first page, so a new page is needed only
				// from the second one on.
				if (i>0){
					document.newPage();
				}
				PageFormat pageFormat=pageable.getPageFormat(i);
				// The drawing area matches the page format in points; the shared mapper turns AWT
				// fonts into PDF fonts.
				Graphics2D g2d=writer.getDirectContent().createGraphics(
							(float)pageFormat.getWidth(),
							(float)pageFormat.getHeight(),
							mapper);
				pageable.getPrintable(i).print(g2d,pageFormat,i);
				g2d.dispose();
			}
			document.close();
			writer.close();
		}catch(Exception e){
			MsgDlg.showError(parent,"Error printing to PDF.");
		}finally{
			try{ if (fos!=null) fos.close(); }catch(Exception e){}
		}
	}
	public static void pageablesToPDF(Component parent,List<Pageable> pageables){
		FileOutputStream fos=null;
		try{
			JFileChooser jfc=UIUtils.JFC("","Export to file",".pdf",1);
			if (jfc.showSaveDialog(parent)!=JFileChooser.APPROVE_OPTION){
				return;
			}
			if (jfc.getSelectedFile().exists()){
				if (JOptionPane.showConfirmDialog(
							parent,
							"Replace file?",
							"Confirm",
							JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION){
					return;
				}
			}

			fos=new FileOutputStream(jfc.getSelectedFile());

			Document document=new Document(PageSize.LETTER);
			PdfWriter writer=PdfWriter.getInstance(document,fos);
			document.open();

			// we'll use this over and over again here
			DefaultFontMapper mapper=new DefaultFontMapper();

			for (Pageable p:pageables){
				for (int i=0;i<p.getNumberOfPages();i++){
					PageFormat pageFormat=p.getPageFormat(i);
					// Here the size is set for each page before newPage, so each page gets letter
					// or rotated letter from its own orientation.
					document.setPageSize(pageFormat.getOrientation()==PageFormat.LANDSCAPE?PageSize.LETTER.rotate():PageSize.LETTER);
					// An empty current page is not added again; it only takes the new size.
					document.newPage();
					Graphics2D g2d=writer.getDirectContent().createGraphics(
								(float)pageFormat.getWidth(),
								(float)pageFormat.getHeight(),
								mapper);
					p.getPrintable(i).print(g2d,pageFormat,i);
					g2d.dispose();
				}
				document.newPage();
			}
			document.close();
			writer.close();
		}catch(Exception e){
			MsgDlg.showError(parent,"Error printing to PDF.");
		}finally{
			try{ if (fos!=null) fos.close(); }catch(Exception e){}
		}
	}

}

/*
 * Opens a PDF with a password and turns each requested page into a PageText holding the media box
 * size, the text, per-character rectangles and link markup. extractText iterates the page range
 * and calls extractPage for each index. extractPage runs ArticleTextStripper on that one page and
 * then LinkAnnotations. A failure on a page is recorded as that page's error, leaving its text
 * empty. A failure while loading the document is rethrown as a RuntimeException.
 */
package com.wellaza.text;

import com.wellaza.jbsf.util.PageRange;
import com.wellaza.markup.PageListResponse;
import com.wellaza.text.model.PageText;
import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.pdfutil.PdfLoader;

import java.io.StringWriter;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * This class extracts text data and character positions
 * from the pages of a PDF document using extractText.
 * 
 */
public class PageTextExtractor {
    private static final Logger LOGGER = LogManager.getLogger(PageTextExtractor.class);
    public static final String WIDTH_KEY = "width";
    public static final String HEIGHT_KEY = "height";
    public static final String TEXTDATA_KEY = "textdata";
    public static final String UTF8_CHARSET_NAME = "UTF-8";
    public static final String ENCODING_NAME = "UTF-8";
    public static final String CHARSET_NAME = "UTF-8";
    public static final String DOCUMENT_KEY = "document";
    public static final String PAGE_KEY = "page";
    public static final String NUMBER_KEY = "number";
    public static final String TEXT_KEY = "text";
    public static final String CHARACTERS_KEY = "characters";
    public static final String CHAR_KEY = "char";
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String ERROR_DESCRIPTION_KEY = "errorDescription";
    public static final String INTERVAL_KEY = "interval";
    public static final String DIRECTIONALITY_KEY = "directionality";
    public static final String ANNOTATIONS_KEY = "annotations";
	public static final String VERSION_ONE = "1";
	public static final String VERSION_TWO = "2";
    public static final int MAX_RETRIES = 5;
    public static final int DEFAULT_PAGE_LIMIT = 10;
    public static final int DEFAULT_BATCH_SIZE = 20;
    public static final int MAX_TEXT_LENGTH = 100;
    public static final int MAX_CHARACTERS = 2000;
    public static final String JSON_DATA_SUFFIX = ".json.data";
	public static final int MAX_DEPTH = 2;
    
    private final String sourcePath;
    private final String password;
	private final boolean sortByPosition;
	private final boolean includeLinks;

	/**
	 * sortByPosition turns on position sorting in the stripper; includeLinks is passed on to
	 * LinkAnnotations.
	 */
	public PageTextExtractor (String source, String password, boolean sortByPosition, boolean includeLinks)
	{
		this.sourcePath = source;
		this.password = password;
		this.sortByPosition = sortByPosition;
		this.includeLinks = includeLinks;
	}

	/**
	 * number is one-based, hence the minus one when indexing the page list. size is filled with
	 * the media box width and height as a side effect. Any failure is logged and rethrown as an
	 * Exception with a fixed message.
	 */
	private TextLineBuffer extractPageText(PDDocument document, int number, double[] size) throws Exception
	{
		StringWriter writer = new StringWriter();
		PDDocumentCatalog catalog;
		int pages = 0;
	    try
		{
	    	LOGGER.info("extracting mediabox", "source", sourcePath, "page", number);
			catalog = document.getDocumentCatalog();
			@SuppressWarnings("unchecked")
			PDPage currentPage = (PDPage)catalog.getAllPages().get(number - 1);
			PDRectangle mediaBox = currentPage.getMediaBox();
			size[0] = mediaBox.getWidth();
			size[1] = mediaBox.getHeight();

            ArticleTextStripper extractor = new ArticleTextStripper();
            if(this.sortByPosition) {
            	extractor.setSortByPosition(true);
            }
            // Only multi-page documents get start and end pages; a one-page document is written
            // whole, which is the same single page.
            if (document.getNumberOfPages() > 1) {
            	extractor.setStartPage(number);
            	extractor.setEndPage(number);
            }
			LOGGER.info("extractor writing text", "source", sourcePath, "page", number);
		    extractor.writeText(document, writer);
		    return extractor.getTextBuffer();
		}
	    catch(Exception ex)
	    {
	    	LOGGER.error("unable to extract text (pdfbox) from PDF", "error", ex, "source", sourcePath, "page", number, "pages", pages);
	    	throw new Exception("unable to extract text (pdfbox) from PDF");
	    }
	    finally
		{
			// The writer only serves as the target for writeText; the result comes from the
			// stripper's buffer.
			PdfFileUtils.closeQuietly(writer);
		}
	}
	
	private PageText extractPage(PDDocument document, int pageNumber)
	{
		PageText page = new PageText();
		long start = Calendar.getInstance().getTimeInMillis();
		// Stays 0 by 0 if extraction fails before the media box is read.
		double[] pageSize = new double[2];
		
		TextLineBuffer result = null;
		try {
			result = extractPageText(document, pageNumber, pageSize);
		}
		catch(Exception ex) {
			// An empty buffer keeps toString and getRectangles working below, giving empty text
			// and no rectangles.
			result = new TextLineBuffer();
			String message = "unable to extract character positions from PDF: "+this.sourcePath
					+" page: "+(pageNumber)+ " cause: "+ex.getMessage();
			page.setError(message);
			LOGGER.error(message);
		}

		// Link extraction still runs after a text failure.
		try {
			page.setMarkup(LinkAnnotations.extractLinks(document, pageNumber, this.includeLinks));
		} catch (Exception e) {
			page.setError("unable to extract link annotations from PDF: "+this.sourcePath
					+" page: "+pageNumber +" cause: " + e.getMessage());
			LOGGER.error("unable to extract link annotations from PDF", "source", sourcePath, "page", pageNumber, "error", e);
		}

		long elapsed = Calendar.getInstance().getTimeInMillis() - start;
        LOGGER.info("text extracted", "source", sourcePath, "page", pageNumber, "inverval, ms", elapsed);
		page.setWidth(pageSize[0]);
		page.setHeight(pageSize[1]);
        page.setText(result.toString());
        page.setRectangles(result.getRectangles());
        return page;
	}
	
	public PageListResponse extractText(PageRange pageRange)
	{
		PageListResponse response = new PageListResponse();
		try
		{
			long start = Calendar.getInstance().getTimeInMillis();
			PDDocument document = PdfLoader.open(this.sourcePath, this.password);
			
			long elapsed = Calendar.getInstance().getTimeInMillis() - start;
			LOGGER.info("loaded document", "source", sourcePath, "interval, ms", elapsed);
			pageRange.limitTo(document.getNumberOfPages());
			
			for(int i : pageRange)
			{
				// Range values are zero-based: i=0 reads the first page as page 1 but reports
				// number 0.
				PageText page = this.extractPage(document, i + 1);
				page.setNumber(i);
				response.getPages().add(page);
			}
			PdfFileUtils.closeDocument(document);
		}
		catch(Exception ex)
		{
			LOGGER.error("Unable to extract text from source file.", "error", ex, "source", sourcePath);
			// Per-page text and link errors never reach here, because extractPage catches them.
			throw new RuntimeException(ex);
		}
		
		return response;
	}
}

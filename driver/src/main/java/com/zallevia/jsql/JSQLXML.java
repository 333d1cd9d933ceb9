/*
 * Holds one XML value behind the JDBC SQLXML interface. Reads draw on the InputStream passed to
 * the constructor. Writes go either into an in-memory byte buffer or into a DOM Document created
 * by setResult; the string, character, StAX and stream setters all reach the byte buffer through
 * setBinaryStream. The readable and writable flags make each side one-shot: the first successful
 * getter or setter clears its flag, and free clears both and marks the object closed. The four XML
 * factories are static and shared by every instance.
 */
package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class JSQLXML implements SQLXML, ContentHandler
{
	/**
	 * The factories are created once per class load and shared across instances, so the settings
	 * applied in the static block reach every parser built from them.
	 */
	private static XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	private OutputStreamWriter osWriter;
	private XMLStreamReader xmlReader;
	private XMLStreamWriter xmlWriter;
	private ByteArrayOutputStream writeBuffer;
	private InputStream readBuffer;
	private InputSource inputSource;
	/**
	 * bIsClosed is set only by free; once it is true, every method that calls CheckClosed throws.
	 */
	private boolean bIsClosed = false;
	/**
	 * Cleared by the first successful read accessor, so a second read attempt throws "Object is
	 * not readable" instead of handing out an already consumed stream.
	 */
	private boolean bIsReadable = true;
	private boolean bIsWritable = true;

	/**
	 * Set only when setResult is asked for a DOMResult; getString then serializes this document in
	 * preference to either byte source.
	 */
	private Document ResultDocument;

	static
	{
		// Keep the parsers from resolving external entities
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The feature names are parser-specific, so an implementation that rejects one throws
		// ParserConfigurationException. The empty catch then leaves that factory with its default
		// behaviour for the remaining features.
		try
		{
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// Feature not known to this parser
		}
	}

	/**
	 * Creates an empty value meant for writing; with no input stream, getString returns null until
	 * something is written.
	 */
	public JSQLXML() throws XMLStreamException
	{
	}

	/**
	 * The stream is kept as is, not copied; it is consumed by whichever single read accessor is
	 * called first.
	 */
	public JSQLXML(InputStream is) throws XMLStreamException
	{
		readBuffer = is;
	}

	/**
	 * Flags are cleared before the streams are closed, so the object counts as closed even when
	 * closing a stream throws and is rethrown as SQLException.
	 */
	public void free() throws SQLException
	{
		bIsClosed = true;
		bIsReadable = false;
		bIsWritable = false;

		try
		{
			if (xmlWriter != null)
				xmlWriter.close();
			if (xmlReader != null)
				xmlReader.close();
		}
		catch (XMLStreamException e)
		{
			throw new SQLException(e.getMessage());
		}
		writeBuffer = null;
		xmlReader = null;
	}

	/**
	 * The source is picked in a fixed order: the DOM result document first, then the input stream
	 * when nothing was written, otherwise the written bytes. Written bytes therefore win over the
	 * constructor's stream. Returns null when none of the three exists.
	 */
	public String getString() throws SQLException
	{
		CheckClosed();
		if (!bIsReadable) throw new SQLException("Object is not readable");

		String retValue = null;
		if (writeBuffer == null && readBuffer == null && ResultDocument == null)
			return null;
		if (ResultDocument != null)
		{
			retValue = getStringFromDocument(ResultDocument);
		}
		else if (writeBuffer == null)
		{
			// 2 << 13 is 16384, so the stream is read in 16384-char chunks.
			int chunkSize = 2 << 13;
			char[] buf = new char[chunkSize];
			// No charset is given, so the bytes are decoded with the platform default charset.
			InputStreamReader reader = new InputStreamReader(readBuffer);
			StringBuffer contents = new StringBuffer();
			try
			{
				int charsRead;
				do
				{
					charsRead = reader.read(buf);
					if (charsRead > 0)
					{
						contents.append(buf, 0, charsRead);
					}
				}
				while (charsRead != -1);
			}
			catch (IOException e)
			{
				throw new SQLException(e.getMessage());
			}
			retValue = new String(contents);
		}
		else
		{
			retValue = writeBuffer.toString();
		}
		// Reached only on success; an IOException above leaves the object readable.
		bIsReadable = false;
		return retValue;
	}

	/**
	 * A null value returns before the writable check, so it neither throws nor uses up the write
	 * side.
	 */
	public void setString(String value) throws SQLException
	{
		CheckClosed();
		if (value == null) return;
		if (!bIsWritable) throw new SQLException("Object is not writable");
		try
		{
			// setBinaryStream marks the object as no longer writable
			setBinaryStream().write(value.getBytes());
		}
		catch (IOException e)
		{
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Returns the constructor's stream itself, or null when none was given; the caller then owns
	 * reading and closing it.
	 */
	public InputStream getBinaryStream() throws SQLException
	{
		CheckClosed();
		if (!bIsReadable) throw new SQLException("Object is not readable");
		bIsReadable = false;
		return readBuffer;
	}

	/**
	 * When no input stream exists, the InputSource gets no character stream and null is returned,
	 * but the object is still marked unreadable.
	 */
	public Reader getCharacterStream() throws SQLException
	{
		CheckClosed();
		if (!bIsReadable) throw new SQLException("Object is not readable");
		bIsReadable = false;
		inputSource = new InputSource(readBuffer);
		if (readBuffer != null)
			inputSource.setCharacterStream(new InputStreamReader(readBuffer));
		return inputSource.getCharacterStream();
	}

	/**
	 * Source classes are matched by identity, so a subclass of a listed type falls through to the
	 * unsupported branch. A null class is treated as StreamSource.
	 */
	public <T extends Source> T getSource(Class<T> sourceClass)
			throws SQLException
	{
		CheckClosed();
		if (!bIsReadable) throw new SQLException("Object is not readable");
		if (sourceClass == DOMSource.class)
		{
			try
			{
				DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
				// Parsing consumes the whole input stream; readability is cleared only after the
				// parse succeeds, so a failed parse leaves the object readable.
				Document doc = builder.parse(readBuffer);
				DOMSource source = new DOMSource(doc);
				bIsReadable = false;
				return (T) source;
			}
			catch (Exception e)
			{
				throw new SQLException(e.getMessage());
			}
		}
		else if (sourceClass == SAXSource.class)
		{
			inputSource = new InputSource(readBuffer);
			SAXSource source = new SAXSource(inputSource);
			bIsReadable = false;
			return (T) source;
		}
		else if (sourceClass == StAXSource.class)
		{
			// createXMLStreamReader checks and clears the readable flag itself, so the assignment
			// below repeats it.
			XMLStreamReader reader = createXMLStreamReader();
			StAXSource source = new StAXSource(reader);
			bIsReadable = false;
			return (T) source;
		}
		else if (sourceClass == StreamSource.class || sourceClass == null)
		{
			StreamSource source = new StreamSource(readBuffer);
			bIsReadable = false;
			return (T) source;
		}
		else
		{
			throw new SQLException("Source type not supported: " + sourceClass.getName());
		}
	}

	/**
	 * Each write path ends here: a fresh ByteArrayOutputStream replaces any earlier buffer, and
	 * the write side is then closed to further setters.
	 */
	public OutputStream setBinaryStream() throws SQLException
	{
		CheckClosed();
		if (!bIsWritable) throw new SQLException("Object is not writable");
		bIsWritable = false;
		writeBuffer = new ByteArrayOutputStream();
		return writeBuffer;
	}

	public Writer setCharacterStream() throws SQLException
	{
		CheckClosed();
		if (!bIsWritable) throw new SQLException("Object is not writable");
		// setBinaryStream has already cleared the writable flag. The writer encodes with the
		// platform default charset, and its output reaches the buffer only once it is flushed or
		// closed.
		osWriter = new OutputStreamWriter(setBinaryStream());
		bIsWritable = false;
		return osWriter;
	}

	/**
	 * Result classes are matched by identity, like getSource; null means StreamResult. The StAX
	 * and stream branches clear the writable flag through setBinaryStream rather than here.
	 */
	public <T extends Result> T setResult(Class<T> resultClass)
			throws SQLException
	{
		CheckClosed();
		if (!bIsWritable) throw new SQLException("Object is not writable");

		if (resultClass == DOMResult.class)
		{
			bIsWritable = false;
			try
			{
				DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
				// The DOMResult writes into this stored document, which getString later
				// serializes.
				ResultDocument = builder.newDocument();
				DOMResult result = new DOMResult(ResultDocument);
				return (T) result;
			}
			catch (Exception e)
			{
				throw new SQLException(e.getMessage());
			}

		}
		else if (resultClass == SAXResult.class)
		{
			bIsWritable = false;
			// Points the SAXResult at this object, so a transformer's events are delivered to the
			// ContentHandler methods below.
			SAXResult result = new SAXResult(this);
			return (T) result;
		}
		else if (resultClass == StAXResult.class)
		{
			XMLStreamWriter writer = createXMLStreamWriter();
			StAXResult result = new StAXResult(writer);
			return (T) result;
		}
		else if (resultClass == StreamResult.class || resultClass == null)
		{
			StreamResult result = new StreamResult(setBinaryStream());
			return (T) result;
		}
		else
		{
			throw new SQLException("Result type not supported: " + resultClass.getName());
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void endDocument() throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void processingInstruction(String target, String data)
			throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setDocumentLocator(Locator locator)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void skippedEntity(String name) throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void startDocument() throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void startElement(String uri, String localName, String qName,
							 Attributes atts) throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * True only when neither the input stream nor a written byte buffer is set; the DOM result
	 * document is not consulted.
	 */
	public boolean isEmpty() throws SQLException
	{
		CheckClosed();
		return (writeBuffer == null && readBuffer == null);
	}

	/**
	 * The writable check runs before setBinaryStream, which then clears the flag, so a second call
	 * throws.
	 */
	public XMLStreamWriter createXMLStreamWriter() throws SQLException
	{
		CheckClosed();
		if (!bIsWritable) throw new SQLException("Object is not writable");
		try
		{
			xmlWriter = outputFactory.createXMLStreamWriter(setBinaryStream());
		}
		catch (XMLStreamException e)
		{
			throw new SQLException(e.getMessage());
		}
		return xmlWriter;
	}

	/**
	 * The reader reads from the constructor's stream; readability is cleared only once the reader
	 * is created, so a factory failure leaves the object readable.
	 */
	public XMLStreamReader createXMLStreamReader() throws SQLException
	{
		CheckClosed();
		if (!bIsReadable) throw new SQLException("Object is not readable");
		try
		{
			xmlReader = inputFactory.createXMLStreamReader(readBuffer);
			bIsReadable = false;
		}
		catch (XMLStreamException e)
		{
			throw new SQLException(e.getMessage());
		}
		return xmlReader;
	}

	/**
	 * Runs an identity transform from the DOM to a string through a TransformerFactory created on
	 * each call, not the shared static one. On a transform failure it prints the stack trace and
	 * returns null.
	 */
	public String getStringFromDocument(Document doc)
	{
		try
		{
			DOMSource domSource = new DOMSource(doc);
			java.io.StringWriter writer = new java.io.StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		}
		catch (TransformerException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Shared guard run at the top of the public accessors so a freed object fails with "XML is
	 * closed".
	 */
	protected void CheckClosed() throws SQLException
	{
		if (bIsClosed) throw new SQLException("XML is closed");
	}

	/**
	 * Repeats the writable test that the setters perform inline.
	 */
	protected void CheckWritable() throws SQLException
	{
		if (!bIsWritable) throw new SQLException("Object is not writeable");
	}
}

package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// SQLXML value backed by an in-memory buffer. Values read from the server are
// exposed through readBuffer; values set by the user are collected in writeBuffer.
public class JSQLXML implements SQLXML {
    /**
     * Factories are shared by all instances and configured once in the static block below.
     */
    private static XMLOutputFactory outputFactory;
    private static XMLInputFactory inputFactory;
    private static TransformerFactory transformerFactory;
    private static DocumentBuilderFactory documentBuilderFactory;


    private OutputStreamWriter osWriter;
    private XMLStreamReader xmlReader;
    private XMLStreamWriter xmlWriter;
    private ByteArrayOutputStream writeBuffer;
    private InputStream readBuffer;
    private InputSource inputSource;

    private boolean bIsClosed = false;
    private boolean bIsReadable = true;
    private boolean bIsWritable = true;

    private Document ResultDocument;

    static {
        // The input factory backs createXMLStreamReader, so StAX readers never resolve external
        // entities.
        inputFactory = XMLInputFactory.newInstance();
        // external entities are not resolved while parsing values
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        outputFactory = XMLOutputFactory.newInstance();
        transformerFactory = TransformerFactory.newInstance();
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Each feature is set separately, but the first unsupported one throws and skips the ones
        // after it.
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }

    /**
     * Bytes from the server are decoded with this charset in getString and createXMLStreamReader.
     */
    private static final String ENCODING = "UTF-16LE";


    /**
     * Starts with no value, so getString returns null and isEmpty is true until something is
     * written.
     */
    JSQLXML() { }

    JSQLXML(InputStream inputStream) {
        // The stream is handed out as-is and is never copied, so it can be consumed only once.
        readBuffer = inputStream;
    }

    /**
     *
     * <p>
     * Frees this <code>SQLXML</code> object and releases the resources that it
     * holds.
     *
     *
     * @throws SQLException
     *             if an object error occurs during closing this
     *             {@code SQLXML}
     */
    public void free() throws SQLException {
        // Flags are cleared before closing, so every later call fails CheckClosed even if a close
        // below throws.
        bIsClosed = true;
        bIsReadable = false;
        bIsWritable = false;
        try {
            if (xmlWriter != null) xmlWriter.close();
            if (xmlReader != null) xmlReader.close();
        } catch (XMLStreamException e) {
            // If a close throws, writeBuffer and xmlReader keep their references.
            throw new SQLException(e.getMessage());
        }

        writeBuffer = null;
        xmlReader = null;
    }

    /**
     *
     * <p>
     * Returns the XML value designated by this <code>SQLXML</code> instance as a
     * <code>String</code>.
     *
     * @return a String representation of the XML value designated by this
     *         <code>SQLXML</code> instance or null if the XML value is SQL
     *         <code>NULL</code>.
     * @throws SQLException
     *             if an object error occurs while reading
     */
    public String getString() throws SQLException {
        CheckClosed();
        if(!bIsReadable)
            throw new SQLException("Object is not readable");

        // No value from the server, no written bytes and no DOM result means SQL NULL.
        if ((writeBuffer == null) && (readBuffer == null) && (ResultDocument == null)) {
            return null;
        }

        String retValue;

        // A DOMResult writes into ResultDocument rather than writeBuffer, so it is checked first
        // and serialized here.
        if(ResultDocument != null) // we got a DOMResult
            retValue = getStringFromDocument(ResultDocument);
         else if (writeBuffer == null) {
            // Reads 16K chars at a time until end of stream; a read of zero chars appends nothing
            // and the loop goes on.
            int chunkSize = 16 * 1024;
            char[] buf = new char[chunkSize];

            InputStreamReader reader = new InputStreamReader(readBuffer, Charset.forName(ENCODING));

            StringBuffer contents = new StringBuffer();
            int charsRead;
            try {
                do {
                    charsRead = reader.read(buf);

                    if (charsRead > 0)
                        contents.append(buf, 0, charsRead);
                } while (charsRead != -1);
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }

            retValue = contents.toString();
        } else {
            retValue = writeBuffer.toString();
        }

        // Reading is one-shot: any further getter throws "Object is not readable".
        bIsReadable = false;
        return retValue;
    }

    /**
     *
     * <p>
     * Sets the designated <code>SQLXML</code> instance to the given
     * <code>String</code> value.
     *
     * @param value
     *            The XML value that this <code>SQLXML</code> instance is to
     *            be set to
     * @throws SQLException
     *             if an object error occurs while writing
     */
    public void setString(String value) throws SQLException {
        CheckClosed();
        // A null value is ignored, and the object stays writable.
        if (value == null)
            return;

        if(!bIsWritable)
            throw new SQLException("Object is not writable");

        try {
            setBinaryStream().write(value.getBytes());
            bIsWritable = false;
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     *
     * <p>
     * Returns the designated <code>SQLXML</code> instance as a stream.
     *
     * @return a stream containing the XML data.
     * @throws SQLException
     *             if there is an error processing the XML value
     */
    public InputStream getBinaryStream() throws SQLException {
        CheckClosed();
        if(!bIsReadable)
            throw new SQLException("Object is not readable");

        // Returns the single underlying stream; it is null when the object was created without
        // server data.
        bIsReadable = false;
        return readBuffer;
    }

    /**
     *
     * <p>
     * Returns the designated <code>SQLXML</code> instance as a
     * <code>Reader</code> object.
     *
     * @return a reader to be used to read the XML data.
     * @throws SQLException
     *             if there is an error processing the XML value.
     */
    public Reader getCharacterStream() throws SQLException {
        CheckClosed();
        if(!bIsReadable)
            throw new SQLException("Object is not readable");

        bIsReadable = false;

        inputSource = new InputSource(readBuffer == null ? null : new InputStreamReader(readBuffer, Charset.forName(ENCODING)));

        return inputSource.getCharacterStream();
    }

    /**
     *
     * <p>
     * Returns a <code>Source</code> for reading the XML value designated by
     * this <code>SQLXML</code> instance.
     *
     * @param sourceClass
     *            The class of the source being requested
     * @param <T>
     *            Type parameter for the return value.
     * @return a <code>Source</code> for reading the XML value. If
     *         <code>sourceClass</code> is <code>null</code>, the driver returns
     *         an implementation of <code>Source</code> for the default XML
     *         processing model it supports. A conformant driver must support
     *         returning a <code>Source</code> object for at least
     *         <code>DOMSource</code> and <code>StreamSource</code> and may also
     *         support returning implementations of
     *         <code>SAXSource, StaxSource</code>.
     *
     * @throws SQLException
     *             if there is an error processing the XML value or if a parse
     *             error occurs
     */
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
        CheckClosed();
        if(!bIsReadable)
            throw new SQLException("Object is not readable");

        // Each branch except SAX marks the value unread-able, since each consumes readBuffer.
        if (sourceClass == DOMSource.class) {
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                // External entities and DTD loading were disabled on the shared factory in the
                // static block.
                Document doc           = builder.parse(readBuffer);
                DOMSource source      = new DOMSource(doc);

                bIsReadable = false;
                return (T) source;
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            }
        } else if (sourceClass == SAXSource.class) {
            try {
                // getString consumes the value and clears bIsReadable, so the SAX branch is
                // one-shot too.
                inputSource = new InputSource(new ByteArrayInputStream(getString().getBytes()));

                // A new factory per call, with external entities disabled like the shared DOM
                // factory.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                SAXParser parser                 = factory.newSAXParser();
                XMLReader reader                 = parser.getXMLReader();
                SAXSource saxSource = new SAXSource(reader, inputSource);
                return (T) saxSource;
            } catch (Exception e) {
                throw new SQLException("Failed to parse the XML. Error: " + e.getMessage(), e);
            }
        } else if (sourceClass == StAXSource.class) {
            XMLStreamReader reader = createXMLStreamReader();
            StAXSource source = new StAXSource(reader);
            bIsReadable = false;
            return (T) source;

        } else if ((sourceClass == StreamSource.class) || (sourceClass == null)) { // default
            StreamSource source = new StreamSource(readBuffer);
            bIsReadable = false;
            return (T) source;
        } else {
            throw new SQLException("Source type not supported: " + sourceClass.getName());
        }
    }

    /**
     *
     * <p>
     * Retrieves a stream that can be used to write to the stream designated by
     * this <code>SQLXML</code> instance.
     *
     * @return a stream to which data can be written.
     * @throws SQLException
     *             if an error occurs accessing the <code>SQLXML</code> value.
     */
    public OutputStream setBinaryStream() throws SQLException {
        CheckClosed();
        if(!bIsWritable)
            throw new SQLException("Object is not writable");

        bIsWritable = false;
        // Each call replaces writeBuffer, dropping anything written before.
        writeBuffer = new ByteArrayOutputStream();

        return writeBuffer;
    }

    /**
     *
     * <p>
     * Returns a stream to be used to write the XML value that this
     * <code>SQLXML</code> instance represents.
     *
     * @return a stream to which data can be written.
     * @throws SQLException
     *             if an error occurs accessing the <code>SQLXML</code> value.
     */
    public Writer setCharacterStream() throws SQLException {
        CheckClosed();
        if(!bIsWritable)
            throw new SQLException("Object is not writable");

        // OutputStreamWriter buffers chars; they reach writeBuffer only after the caller flushes
        // or closes the writer.
        osWriter = new OutputStreamWriter(setBinaryStream());
        bIsWritable = false;

        return osWriter;
    }

    /**
     *
     * <p>
     * Returns a <code>Result</code> for setting the XML value designated by
     * this <code>SQLXML</code> instance.
     *
     * @param resultClass
     *            The class of the result being requested
     * @param <T>
     *            Type parameter for the return value.
     * @return returns a Result for setting the XML value designated by this
     *         SQLXML instance. If <code>resultClass</code> is <code>null</code>,
     *         the driver returns an implementation of <code>Result</code> for
     *         the default XML processing model it supports. A conformant driver
     *         must support returning a <code>Result</code> object for at least
     *         <code>DOMResult</code> and <code>StreamResult</code> and may also
     *         support returning implementations of
     *         <code>SAXResult, StaxResult</code>.
     * @throws SQLException
     *             if an error occurs accessing the <code>SQLXML</code> value.
     */
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        CheckClosed();
        if(!bIsWritable)
            throw new SQLException("Object is not writable");


        if (resultClass == DOMResult.class) {
            bIsWritable = false;
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                // The empty document is kept so getString can serialize whatever the caller builds
                // into it.
                ResultDocument = builder.newDocument();

                return (T) new DOMResult(ResultDocument);
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            }
        } else if (resultClass == SAXResult.class) {
            bIsWritable = false;
            return (T) getSAXResult();
        } else if (resultClass == StAXResult.class) {
            XMLStreamWriter writer = createXMLStreamWriter();
            return (T) new StAXResult(writer);
        } else if ((resultClass == StreamResult.class) || (resultClass == null)) {
            return (T) new StreamResult(setBinaryStream());
        } else {
            throw new SQLException("Result type not supported: " + resultClass.getName());
        }
    }

    public boolean isEmpty() throws SQLException {
        CheckClosed();
        return writeBuffer == null && readBuffer == null && ResultDocument == null;
    }

    public XMLStreamWriter createXMLStreamWriter() throws SQLException {
        CheckClosed();

        if (!bIsWritable) {
            throw new SQLException("Object is not writable");
        }

        try {
            // The writer is kept in xmlWriter so free can close it.
            xmlWriter = outputFactory.createXMLStreamWriter(setBinaryStream());
            return xmlWriter;
        } catch (XMLStreamException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public XMLStreamReader createXMLStreamReader() throws SQLException {
        CheckClosed();

        if (!bIsReadable) {
            throw new SQLException("Object is not readable");
        }

        try {
            // The reader is kept in xmlReader so free can close it; input is decoded as UTF-16LE.
            xmlReader = inputFactory.createXMLStreamReader(readBuffer, ENCODING);
            bIsReadable = false;
            return xmlReader;
        } catch (XMLStreamException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Serializes the whole document with an identity transform; returns null if the transform
     * fails.
     */
    public String getStringFromDocument(org.w3c.dom.Document doc)    {
        try
        {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            // A new factory is created on every call rather than using the shared one.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        }
        catch(TransformerException ex)
        {
           ex.printStackTrace();
           return null;
        }
    }

    protected void CheckClosed () throws SQLException {
        if (bIsClosed) {
            throw new SQLException("XML is closed");
        }
    }

    protected void CheckWritable () throws SQLException {
        if (!bIsWritable) {
            throw new SQLException("Object is not writeable");
        }
    }

    private SAXResult getSAXResult() throws SQLException {
        TransformerHandler handler = null;

        try {
            // The cast requires the platform TransformerFactory to support SAX; if it does not,
            // the exception is wrapped.
            handler = ((SAXTransformerFactory) transformerFactory).newTransformerHandler();
            // Only the content is serialized, with no XML declaration in front of it.
            handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        } catch (Exception e) {
            throw new SQLException("An error occurred while instantiating the required parser. Error: " + e.getMessage(), e);
        }

        // SAX events are serialized straight into writeBuffer, which getString returns afterwards.
        writeBuffer = new ByteArrayOutputStream();
        handler.setResult(new StreamResult(writeBuffer));

        SAXResult result = new SAXResult(handler);

        // Now prepare to read, so we can then accept a Result from the engine.
        bIsReadable = true;

        return result;
    }
}

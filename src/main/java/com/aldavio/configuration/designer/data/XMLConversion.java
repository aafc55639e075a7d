/*
 * Converts ConfigNodeMetaData to and from XML with JAXB, building a new JAXBContext bound to
 * ConfigNodeMetaData on every public call, so conversions share no state. The two toConfigNodes
 * overloads differ only in their input source. Both go through an unmarshal helper that parses
 * with a StAX reader from the configured factory and casts the result to ConfigNodeMetaData.
 * toXMLString marshals into an in-memory buffer and returns indented text.
 */
package com.aldavio.configuration.designer.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XMLConversion {

    public static String toXMLString(final ConfigNodeMetaData configNodeMetaData)
            throws Exception {
        final JAXBContext jaxbContext = JAXBContext.newInstance(ConfigNodeMetaData.class);
        return marshall(jaxbContext,  configNodeMetaData);
    }
    
    public static ConfigNodeMetaData toConfigNodes(final String xmlString)
            throws Exception {
        final JAXBContext jaxbContext = JAXBContext.newInstance(ConfigNodeMetaData.class);
        return unmarshal(jaxbContext, xmlString);
    }

    public static ConfigNodeMetaData toConfigNodes(InputStream inputStream)
            throws Exception {
        final JAXBContext jaxbContext = JAXBContext.newInstance(ConfigNodeMetaData.class);
        // The stream is read here but not closed; the caller owns it and must close it.
        return unmarshal(jaxbContext, inputStream);

    }    
    
    // DTDs and external entities are disabled so parsed files cannot pull in outside content
    private static XMLInputFactory secureInputFactory() {
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    private static ConfigNodeMetaData unmarshal(final JAXBContext jaxbContext, final String xml) throws JAXBException, XMLStreamException {
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // Parsing through a reader from the configured factory, not through the unmarshaller's
        // default input path, is what applies the DTD and entity settings.
        return (ConfigNodeMetaData) unmarshaller.unmarshal(secureInputFactory().createXMLStreamReader(new StringReader(xml)));
    }     
    private static ConfigNodeMetaData unmarshal(final JAXBContext jaxbContext, final InputStream inputStream) throws JAXBException, XMLStreamException {
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // For a byte stream, the reader takes the character encoding from the document's
        // declaration or byte-order mark.
        return (ConfigNodeMetaData) unmarshaller.unmarshal(secureInputFactory().createXMLStreamReader(inputStream));
    }


    private static String marshall(final JAXBContext jaxbContext, final ConfigNodeMetaData configNodeMetaData)
            throws JAXBException, PropertyException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Marshaller marshaller = jaxbContext.createMarshaller();
        // Formatted output adds line breaks and indentation, and exported files get this layout.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(configNodeMetaData, out);
        // The marshaller's default encoding is UTF-8, so decoding the buffer as UTF-8 reproduces
        // the text unchanged.
        return (new String(out.toByteArray(), StandardCharsets.UTF_8)) ;
    }



}

/*
 * Parses an XML software catalog and indexes it by hash, so a file's hash can be looked up to get
 * its title, system, company, year, country and original name. The constructor runs parseDocument
 * and then indexDocument, so byHash is filled before any findByHash call. indexDocument copies the
 * metadata of each software element into one SoftwareEntry per dump element. It then maps every
 * hash found under that dump's rom or cas elements to that entry. Failures in parsing or indexing
 * propagate out of the constructor.
 */
package app.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoftwareCatalog {

    public Map<String, SoftwareEntry> byHash;

    public SoftwareCatalog(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        Document xmlDocument = parseDocument(inputStream);
        indexDocument(xmlDocument);
    }

    public static Document parseDocument(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // With namespaces off, element names are matched exactly as written, prefix included.
        documentBuilderFactory.setNamespaceAware(false);
        try {
            // These features turn off external entity expansion and external DTD loading; a parser
            // that rejects one throws ParserConfigurationException, which is swallowed below.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ignored) {
            // Parsers without these features keep their defaults
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.parse(inputStream);
    }

    public final void indexDocument(Document document) {
        Map<String, SoftwareEntry> result = new HashMap<>();
        // Collects software elements at any depth in document order; the tag match here is
        // case-sensitive, while child names below are compared ignoring case.
        NodeList softwares = document.getElementsByTagName("software");
        for (int i = 0; i < softwares.getLength(); i++) {
            // A fresh template per software element keeps one title or year from leaking into the
            // next software.
            SoftwareEntry softwareTemplate = new SoftwareEntry();
            Node item = softwares.item(i);
            NodeList subNodes = item.getChildNodes();

            // Only direct children are scanned, and text nodes are named "#text", so they match no
            // branch. A repeated title replaces the earlier one.
            for (int j = 0; j < subNodes.getLength(); j++) {
                Node node = subNodes.item(j);

                // Copy software information
                if (node.getNodeName().equalsIgnoreCase("title")) {
                    // getTextContent returns the text untrimmed, including any whitespace and
                    // nested text.
                    softwareTemplate.setTitle(node.getTextContent());
                }
                if (node.getNodeName().equalsIgnoreCase("system")) {
                    softwareTemplate.setSystem(node.getTextContent());
                }
                if (node.getNodeName().equalsIgnoreCase("company")) {
                    softwareTemplate.setCompany(node.getTextContent());
                }
                if (node.getNodeName().equalsIgnoreCase("year")) {
                    softwareTemplate.setYear(node.getTextContent());
                }
                if (node.getNodeName().equalsIgnoreCase("country")) {
                    softwareTemplate.setCountry(node.getTextContent());
                }

                if (node.getNodeName().equalsIgnoreCase("dump")) {
                    // The copy snapshots only the fields seen so far. With children title, dump A,
                    // year, dump B, entry A has no year and entry B has one.
                    SoftwareEntry softwareEntry = softwareTemplate.copy();
                    NodeList dumpNodes = node.getChildNodes();

                    for (int k = 0; k < dumpNodes.getLength(); k++) {
                        Node dumpNode = dumpNodes.item(k);

                        if (dumpNode.getNodeName().equalsIgnoreCase("original")) {
                            // A missing value attribute makes getNamedItem return null, and the
                            // resulting NullPointerException aborts the whole index.
                            softwareEntry.setOriginalName(dumpNode.getAttributes().getNamedItem("value").getTextContent());
                        }

                        // Associate ROM images
                        if (dumpNode.getNodeName().equalsIgnoreCase("rom")) {
                            NodeList romNodes = dumpNode.getChildNodes();
                            for (int m = 0; m < romNodes.getLength(); m++) {
                                Node romNode = romNodes.item(m);
                                if (romNode.getNodeName().equalsIgnoreCase("hash")) {
                                    // Hash text is used untrimmed and case-sensitive as the key. A
                                    // hash already mapped by an earlier dump is overwritten, so
                                    // the last one in document order wins. The entry is stored by
                                    // reference, so an original element later in the same dump
                                    // still sets the name seen here.
                                    result.put(romNode.getTextContent(), softwareEntry);
                                }
                            }
                        }

                        // Associate CAS images
                        if (dumpNode.getNodeName().equalsIgnoreCase("cas")) {
                            NodeList casNodes = dumpNode.getChildNodes();
                            for (int m = 0; m < casNodes.getLength(); m++) {
                                Node casNode = casNodes.item(m);
                                if (casNode.getNodeName().equalsIgnoreCase("format")) {
                                    // Only format elements whose type is "cas", in any case,
                                    // contribute hashes; a format without a type attribute throws
                                    // NullPointerException.
                                    if (casNode.getAttributes().getNamedItem("type").getTextContent().equalsIgnoreCase("cas")) {
                                        NodeList formatNodes = casNode.getChildNodes();
                                        for (int n = 0; n < formatNodes.getLength(); n++) {
                                            Node formatNode = formatNodes.item(n);
                                            if (formatNode.getNodeName().equalsIgnoreCase("hash")) {
                                                result.put(formatNode.getTextContent(), softwareEntry);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

            }

        }
        // The map is published only after the whole document is indexed, so a failure part-way
        // leaves any earlier map in place.
        this.byHash = result;
    }

    /**
     * Returns null for a hash not in the catalog; the key must match the stored text exactly.
     */
    public SoftwareEntry findByHash(String hash) {
        return byHash.get(hash);
    }

}

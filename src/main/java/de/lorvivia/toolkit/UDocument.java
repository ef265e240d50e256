/*
 * Wraps a DOM Document and forwards Document and Node methods to it unchanged, so callers can hold
 * one object yet still reach the DOM API. A few additions return UElement wrappers instead of raw
 * Elements: one creates an element and appends it straight to the document, one creates a detached
 * element, and one wraps the current root. No state is kept besides the wrapped document, so every
 * change made through this class is visible to anyone holding that Document.
 */
package de.lorvivia.toolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class UDocument {

    /**
     * The wrapped document; the constructor does not check it for null, so a null here makes each
     * delegating call throw NullPointerException.
     */
    Document d;

    public UDocument(Document document) {
        this.d = document;
    }

    public Document getDocument() {
        return d;
    }

    @Override
    public String toString() {
        // Returns the DOM implementation's own text for the document, which is not guaranteed to
        // be the serialized XML.
        return d.toString();
    }

    /**
     * The DOM allows a document only one element child, so appending here makes the new element
     * the root; this succeeds only while no root exists and otherwise throws DOMException.
     */
    public UElement createChildElement(String name) {
        Element newElement = d.createElement(name);
        d.appendChild(newElement);
        return new UElement(newElement);
    }

    /**
     * Wraps whatever getDocumentElement returns, which is null when the document has no root yet.
     */
    public UElement getDocumentUElement() {
        return new UElement(d.getDocumentElement());
    }


    public DOMImplementation getImplementation() {
        return d.getImplementation();
    }

    public DocumentFragment createDocumentFragment() {
        return d.createDocumentFragment();
    }

    public DocumentType getDoctype() {
        return d.getDoctype();
    }

    public Element getDocumentElement() {
        return d.getDocumentElement();
    }

    public Attr createAttribute(String name) throws DOMException {
        return d.createAttribute(name);
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        return d.createCDATASection(data);
    }

    public Comment createComment(String data) {
        return d.createComment(data);
    }

    public Element createElement(String tagName) throws DOMException {
        return d.createElement(tagName);
    }

    /**
     * Unlike createChildElement, the new element is owned by the document but not attached; the
     * caller must insert it into the tree.
     */
    public UElement createUElement(String tagName) throws DOMException {
        return new UElement(d.createElement(tagName));
    }

    /**
     * DOM matches only attributes declared or marked as type ID, so an attribute merely named id
     * is not found and null results.
     */
    public Element getElementById(String elementId) {
        return d.getElementById(elementId);
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        return d.createEntityReference(name);
    }

    /**
     * Copies the node into this document, leaving the source untouched; with deep false only the
     * node itself and, for elements, its attributes are copied.
     */
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        return d.importNode(importedNode, deep);
    }

    /**
     * Returns a live list in document order that tracks later changes; the name * matches every
     * element.
     */
    public NodeList getElementsByTagName(String tagname) {
        return d.getElementsByTagName(tagname);
    }

    public Text createTextNode(String data) {
        return d.createTextNode(data);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return d.createAttributeNS(namespaceURI, qualifiedName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return d.createElementNS(namespaceURI, qualifiedName);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return d.getElementsByTagNameNS(namespaceURI, localName);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return d.createProcessingInstruction(target, data);
    }

    public short getNodeType() {
        return d.getNodeType();
    }

    public void normalize() {
        d.normalize();
    }

    public boolean hasAttributes() {
        return d.hasAttributes();
    }

    public boolean hasChildNodes() {
        return d.hasChildNodes();
    }

    public String getLocalName() {
        return d.getLocalName();
    }

    public String getNamespaceURI() {
        return d.getNamespaceURI();
    }

    public String getNodeName() {
        return d.getNodeName();
    }

    public String getNodeValue() throws DOMException {
        return d.getNodeValue();
    }

    public String getPrefix() {
        return d.getPrefix();
    }

    /**
     * DOM defines the node value of a document node as null, so setting it has no effect.
     */
    public void setNodeValue(String nodeValue) throws DOMException {
        d.setNodeValue(nodeValue);
    }

    public void setPrefix(String prefix) throws DOMException {
        d.setPrefix(prefix);
    }

    public Document getOwnerDocument() {
        return d.getOwnerDocument();
    }

    public NamedNodeMap getAttributes() {
        return d.getAttributes();
    }

    public Node getFirstChild() {
        return d.getFirstChild();
    }

    public Node getLastChild() {
        return d.getLastChild();
    }

    public Node getNextSibling() {
        return d.getNextSibling();
    }

    /**
     * A document node has no parent in the DOM, so this returns null.
     */
    public Node getParentNode() {
        return d.getParentNode();
    }

    public Node getPreviousSibling() {
        return d.getPreviousSibling();
    }

    public Node cloneNode(boolean deep) {
        return d.cloneNode(deep);
    }

    public NodeList getChildNodes() {
        return d.getChildNodes();
    }

    public boolean isSupported(String feature, String version) {
        return d.isSupported(feature, version);
    }

    /**
     * Adding an Element child fails with DOMException when a root element already exists, the same
     * limit createChildElement runs into.
     */
    public Node appendChild(Node newChild) throws DOMException {
        return d.appendChild(newChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        return d.removeChild(oldChild);
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return d.insertBefore(newChild, refChild);
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return d.replaceChild(newChild, oldChild);
    }

    public String getInputEncoding() {
        return d.getInputEncoding();
    }

    public String getXmlEncoding() {
        return d.getXmlEncoding();
    }

    public boolean getXmlStandalone() {
        return d.getXmlStandalone();
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        d.setXmlStandalone(xmlStandalone);
    }

    public String getXmlVersion() {
        return d.getXmlVersion();
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        d.setXmlVersion(xmlVersion);
    }

    public boolean getStrictErrorChecking() {
        return d.getStrictErrorChecking();
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        d.setStrictErrorChecking(strictErrorChecking);
    }

    public String getDocumentURI() {
        return d.getDocumentURI();
    }

    public void setDocumentURI(String documentURI) {
        d.setDocumentURI(documentURI);
    }

    /**
     * Moves the node out of its current document and parent rather than copying it; DOM returns
     * null when the node cannot be adopted.
     */
    public Node adoptNode(Node source) throws DOMException {
        return d.adoptNode(source);
    }

    public DOMConfiguration getDomConfig() {
        return d.getDomConfig();
    }

    /**
     * Applies the parameters held by getDomConfig, while normalize only merges adjacent Text nodes
     * and drops empty ones.
     */
    public void normalizeDocument() {
        d.normalizeDocument();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        return d.renameNode(n, namespaceURI, qualifiedName);
    }

    public String getBaseURI() {
        return d.getBaseURI();
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        return d.compareDocumentPosition(other);
    }

    /**
     * DOM defines the text content of a document node as null, and setting it has no effect.
     */
    public String getTextContent() throws DOMException {
        return d.getTextContent();
    }

    public void setTextContent(String textContent) throws DOMException {
        d.setTextContent(textContent);
    }

    public boolean isSameNode(Node other) {
        return d.isSameNode(other);
    }

    public String lookupPrefix(String namespaceURI) {
        return d.lookupPrefix(namespaceURI);
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return d.isDefaultNamespace(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix) {
        return d.lookupNamespaceURI(prefix);
    }

    public boolean isEqualNode(Node arg) {
        return d.isEqualNode(arg);
    }

    public Object getFeature(String feature, String version) {
        return d.getFeature(feature, version);
    }

    /**
     * Attaches data to the document node under key and returns the value previously stored there;
     * the handler is told when the node is cloned, imported, renamed, adopted or deleted.
     */
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return d.setUserData(key, data, handler);
    }

    public Object getUserData(String key) {
        return d.getUserData(key);
    }

    
}

package de.lorvivia.toolkit;

import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Improves the {@link org.w3c.dom.Element} interface with better accessor methods to attributes and without the option to set a Node as parent
 * of this class
 */
public class UElement {

    private static final Logger LOGGER = Logger.getLogger(UElement.class.getName());

    private final Element element;

    /**
     * Create a new UElement containing an internal element of the type {@link Element}
     * @param element element to use
     */
    public UElement(Element element) {
        this.element = element;
    }

    /**
     * Get the string representation of this element. It is element.toString() and therefore, may be extended by implementers
     * @return the string representation of this element
     */
    @Override
    public String toString() {
        return element.toString();
    }

    /**
     * Returns the internal element
     * @return internal element
     */
    public Element getElement() {
        return element;
    }

    /**
     * Sets an attribute with name 'name' and 'value'
     * @param name attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, boolean value) {
        setAttribute(name, Boolean.toString(value));
    }

    /**
     * Sets an attribute with name 'name' and 'value'
     * @param name attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, double value) {
        // Double.toString may write scientific notation, so 1.0E10 is stored as "1.0E10";
        // getDoubleAttribute reads it back, but getIntegerAttribute does not.
        setAttribute(name, Double.toString(value));
    }

    /**
     * Sets an attribute with name 'name' and 'value'
     * @param name attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, int value) {
        setAttribute(name, Integer.toString(value));
    }

    /**
     * Sets an attribute with name 'name' and 'value'
     * @param name attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, int value, int radix) {
        // Integer.toString uses radix 10 when radix is outside the supported range, and a negative
        // value gets a leading '-', for example 255 in radix 16 gives "ff" and -255 gives "-ff".
        setAttribute(name, Integer.toString(value, radix));
    }

    /**
     * Sets an attribute with name 'name' and 'value'
     * @param name attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, long value) {
        setAttribute(name, Long.toString(value));
    }

    /**
     * Returns the boolean value of the attribute 'name' or null if attribute don't exist
     * @param name Attribute's name
     * @return boolean value of the attribute or null
     */
    public Boolean getBooleanAttribute(String name) {
        final String value = getAttributeValue(name);
        if (value != null) {
            // Matching ignores case, so "TRUE" and "False" are accepted, but "1", "yes" or " true"
            // with whitespace give null rather than a boolean.
            if ("true".equalsIgnoreCase(value)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(value)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * Return the boolean value of the attribute 'name' or 'defaultValue' if the attribute don't exist or have a invalid value
     * @param name Attribute's name
     * @param defaultValue default value, if the attribute doesn't exist
     * @return boolean value of the attribute or the default value
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        final Boolean boolValue = getBooleanAttribute(name);
        // Boolean.TRUE and Boolean.FALSE are the only instances getBooleanAttribute(String)
        // returns, so the reference comparison is exact here; an unboxing comparison would also
        // work if that method ever returned newly boxed values.
        return boolValue == null ? defaultValue : boolValue == Boolean.TRUE;
    }

    /**
     * Return the string value of an attribute 'name' or, if the attribute doesn't exist, the default value 'defaultValue' is returned
     * @param name name of the attribute
     * @param defaultValue default value, if the attribute doesn't exist
     * @return value of the attribute or default value
     */
    public String getAttribute(String name, String defaultValue) {
        final String value = getAttributeValue(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Return the integer value of an attribute 'name' in the radix 'radix' or, if the attribute doesn't exist, null is returned.
     * If the value is not a valid number, also null is returned
     * @param name name of the attribute
     * @param radix radix of the number
     * @return integer value of the attribute or null
     */
    public Integer getIntegerAttributeWithRadix(String name, int radix) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // A radix outside Character.MIN_RADIX..Character.MAX_RADIX also throws
                // NumberFormatException, so a bad radix yields null the same way a malformed value
                // does.
                return Integer.valueOf(value, radix);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Return the integer value of an attribute 'name' in the radix 'radix' or, if the attribute doesn't exist, the default value
     * 'defaultValue' is returned. If the value is not a valid number, also the default value is returned
     * @param name name of the attribute
     * @param radix radix of the number
     * @param defaultValue default value, if the attribute doesn't exist
     * @return integer value of the attribute or default value
     */
    public int getIntegerAttributeWithRadix(String name, int radix, int defaultValue) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // As in the nullable variant, an invalid radix, an empty value or a number beyond
                // the int range, such as "2147483648" in radix 10, all fall back to defaultValue.
                return Integer.parseInt(value, radix);
            } catch (NumberFormatException nfe) {
            }
        }
        return defaultValue;
    }

    /**
     * Return the integer value of an attribute 'name' or, if the attribute doesn't exist, null is returned.
     * If the value is not a valid number, also null is returned
     * @param name name of the attribute
     * @return integer value of the attribute or null
     */
    public Integer getIntegerAttribute(String name) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // No trimming is done, so " 42" is rejected and null is returned; a leading '+' or
                // '-' is accepted.
                return Integer.valueOf(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Return the integer value of an attribute 'name' or, if the attribute doesn't exist, the default value 'defaultValue' is returned.
     * If the value is not a valid number, also the default value is returned
     * @param name name of the attribute
     * @param defaultValue default value, if the attribute doesn't exist
     * @return integer value of the attribute or default value
     */
    public int getIntegerAttribute(String name, int defaultValue) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // Values outside the int range throw NumberFormatException and give defaultValue
                // instead of wrapping around.
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return defaultValue;
    }
    
    /**
     * Returns the long value of attribute 'name', or null when it is absent or not a valid decimal
     * long, for example "9223372036854775808".
     */
    public Long getLongAttribute(String name) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }
    
    /**
     * Returns the long value of attribute 'name', or defaultValue when it is absent or cannot be
     * parsed as a decimal long.
     */
    public long getLongAttribute(String name, long defaultValue) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return defaultValue;
    }

    /**
     * Return the double value of an attribute 'name' or, if the attribute doesn't exist, null is returned.
     * If the value is not a valid number, also null is returned
     * @param name name of the attribute
     * @return double value of the attribute or null
     */
    public Double getDoubleAttribute(String name) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // Double.valueOf trims leading and trailing whitespace and accepts "NaN",
                // "Infinity" and hex floating literals, so those are returned as values and not
                // treated as invalid.
                return Double.valueOf(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Return the double value of an attribute 'name' or, if the attribute doesn't exist, the default value 'defaultValue' is returned.
     * If the value is not a valid number, also the default value is returned
     * @param name name of the attribute
     * @param defaultValue default value, if the attribute doesn't exist
     * @return double value of the attribute or default value
     */
    public double getDoubleAttribute(String name, double defaultValue) {
        final String value = getAttributeValue(name);
        if (value != null) {
            try {
                // Strings such as "1e3" parse to 1000.0; only text that Double.parseDouble rejects
                // falls back to defaultValue.
                return Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return defaultValue;
    }

    /**
     * Create a child element of this element with the name 'name'. This child element will be appended to the DOM tree and will return.
     * This is a convenient method to prevent the developer of parsing Element to UElement after appending to the DOM tree
     * @param name name of the child element
     * @return new element
     */
    public UElement createChildElement(String name) {
        // The new element is created by this element's owner document so it can be appended
        // without a WRONG_DOCUMENT_ERR.
        final Element newElement = this.element.getOwnerDocument().createElement(name);
        this.element.appendChild(newElement);
        return new UElement(newElement);
    }

    /**
     * Get a UNodeList of all elements with the name 'tagname'
     * @param tagname tag name to search for
     * @return a UNodeList with all found items
     */
    public UNodeList getUElementsByTagName(String tagname) {
        return new UNodeList(element.getElementsByTagName(tagname));
    }

    /**
     * Head over the UNodeList returned by getUElementsByTagName and return the element with index 'ix'
     * 
     * @param tagname
     * @param ix
     * @return
     */
    public UElement getUElementByTagNameIndex(String tagname, int ix) {
        // The whole subtree is searched in document order, so the index counts matching
        // descendants at any depth, not only direct children.
        final NodeList nodes = element.getElementsByTagName(tagname);
        // item returns null for an index out of range, which gives null below; a negative ix also
        // gives null. The cast assumes getElementsByTagName yields only Element nodes.
        Element item = (Element) nodes.item(ix);
        if (item == null) {
            return null;
        }
        return new UElement(item);
    }

    /**
     * Only Element children are kept; text, comment and other node types are dropped, so indexes
     * differ from those in getChildNodes.
     */
    public UNodeList getChildUElements() {
        return new UNodeList(element.getChildNodes());
    }

    /**
     * @param newChild
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
     */
    public Node appendChild(Node newChild) throws DOMException {
        return element.appendChild(newChild);
    }

    /**
     * The wrapped element is moved under this one, removing it from any earlier parent, and the
     * same wrapper is returned for chaining.
     */
    public UElement appendChild(UElement newChild) throws DOMException {
        this.element.appendChild(newChild.element);
        return newChild;
    }

    /**
     * @param deep
     * @return
     * @see org.w3c.dom.Node#cloneNode(boolean)
     */
    public Node cloneNode(boolean deep) {
        return element.cloneNode(deep);
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getAttributes()
     */
    public NamedNodeMap getAttributes() {
        return element.getAttributes();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getChildNodes()
     */
    public NodeList getChildNodes() {
        return element.getChildNodes();
    }

    /**
     * @param tagname
     * @return
     * @see org.w3c.dom.Element#getElementsByTagName(java.lang.String)
     */
    public NodeList getElementsByTagName(String tagname) {
        return element.getElementsByTagName(tagname);
    }

    /**
     * @param namespaceURI
     * @param localName
     * @return
     * @see org.w3c.dom.Element#getElementsByTagNameNS(java.lang.String, java.lang.String)
     */
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return element.getElementsByTagNameNS(namespaceURI, localName);
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getFirstChild()
     */
    public Node getFirstChild() {
        return element.getFirstChild();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getLastChild()
     */
    public Node getLastChild() {
        return element.getLastChild();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getLocalName()
     */
    public String getLocalName() {
        return element.getLocalName();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getNamespaceURI()
     */
    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getNextSibling()
     */
    public Node getNextSibling() {
        return element.getNextSibling();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getNodeName()
     */
    public String getNodeName() {
        return element.getNodeName();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getNodeType()
     */
    public short getNodeType() {
        return element.getNodeType();
    }

    /**
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#getNodeValue()
     */
    public String getNodeValue() throws DOMException {
        return element.getNodeValue();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getOwnerDocument()
     */
    public Document getOwnerDocument() {
        return element.getOwnerDocument();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getParentNode()
     */
    public Node getParentNode() {
        return element.getParentNode();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getPrefix()
     */
    public String getPrefix() {
        return element.getPrefix();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getPreviousSibling()
     */
    public Node getPreviousSibling() {
        return element.getPreviousSibling();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#hasAttributes()
     */
    public boolean hasAttributes() {
        return element.hasAttributes();
    }

    /**
     * @return
     * @see org.w3c.dom.Node#hasChildNodes()
     */
    public boolean hasChildNodes() {
        return element.hasChildNodes();
    }

    /**
     * @param newChild
     * @param refChild
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return element.insertBefore(newChild, refChild);
    }

    /**
     * @param feature
     * @param version
     * @return
     * @see org.w3c.dom.Node#isSupported(java.lang.String, java.lang.String)
     */
    public boolean isSupported(String feature, String version) {
        return element.isSupported(feature, version);
    }

    /**
     * 
     * @see org.w3c.dom.Node#normalize()
     */
    public void normalize() {
        element.normalize();
    }

    /**
     * @param oldChild
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
     */
    public Node removeChild(Node oldChild) throws DOMException {
        return element.removeChild(oldChild);
    }

    /**
     * @param newChild
     * @param oldChild
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return element.replaceChild(newChild, oldChild);
    }

    /**
     * @param nodeValue
     * @throws DOMException
     * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
     */
    public void setNodeValue(String nodeValue) throws DOMException {
        element.setNodeValue(nodeValue);
    }

    /**
     * @param prefix
     * @throws DOMException
     * @see org.w3c.dom.Node#setPrefix(java.lang.String)
     */
    public void setPrefix(String prefix) throws DOMException {
        element.setPrefix(prefix);
    }

    /**
     * @param name
     * @return
     * @deprecated try to use getAttributeValue or getAttributeNode instead
     * @see org.w3c.dom.Element#getAttribute(java.lang.String)
     */
    @Deprecated
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    /**
     * Get attribute's value or null, if attribute isn't set. This is the suggested method to get the string attribute's value. All other
     * getAttribute methods are deprecated or for custom types
     * @param name name of the attribute to read
     * @return value of the attribute or null
     */
    public String getAttributeValue(String name) {
        // Going through getAttributeNode lets a missing attribute be told apart from an empty one:
        // Element.getAttribute returns an empty string in both cases, while this returns null only
        // when the attribute is absent.
        final Attr attribute = element.getAttributeNode(name);
        if (attribute == null) {
            return null;
        }
        return attribute.getValue();
    }

    /**
     * @param namespaceURI
     * @param localName
     * @return
     * @see org.w3c.dom.Element#getAttributeNS(java.lang.String, java.lang.String)
     */
    public String getAttributeNS(String namespaceURI, String localName) {
        return element.getAttributeNS(namespaceURI, localName);
    }

    /**
     * @param name
     * @return
     * @see org.w3c.dom.Element#getAttributeNode(java.lang.String)
     */
    public Attr getAttributeNode(String name) {
        return element.getAttributeNode(name);
    }

    /**
     * @param namespaceURI
     * @param localName
     * @return
     * @see org.w3c.dom.Element#getAttributeNodeNS(java.lang.String, java.lang.String)
     */
    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return element.getAttributeNodeNS(namespaceURI, localName);
    }

    /**
     * @return
     * @see org.w3c.dom.Element#getTagName()
     */
    public String getTagName() {
        return element.getTagName();
    }

    /**
     * @param name
     * @return
     * @see org.w3c.dom.Element#hasAttribute(java.lang.String)
     */
    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    /**
     * @param namespaceURI
     * @param localName
     * @return
     * @see org.w3c.dom.Element#hasAttributeNS(java.lang.String, java.lang.String)
     */
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return element.hasAttributeNS(namespaceURI, localName);
    }

    /**
     * @param name
     * @throws DOMException
     * @see org.w3c.dom.Element#removeAttribute(java.lang.String)
     */
    public void removeAttribute(String name) throws DOMException {
        element.removeAttribute(name);
    }

    /**
     * @param namespaceURI
     * @param localName
     * @throws DOMException
     * @see org.w3c.dom.Element#removeAttributeNS(java.lang.String, java.lang.String)
     */
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        element.removeAttributeNS(namespaceURI, localName);
    }

    /**
     * @param oldAttr
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Element#removeAttributeNode(org.w3c.dom.Attr)
     */
    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        return element.removeAttributeNode(oldAttr);
    }

    /**
     * @param name
     * @param value
     * @throws DOMException
     * @see org.w3c.dom.Element#setAttribute(java.lang.String, java.lang.String)
     */
    public void setAttribute(String name, String value) throws DOMException {
        element.setAttribute(name, value);
    }

    /**
     * @param namespaceURI
     * @param qualifiedName
     * @param value
     * @throws DOMException
     * @see org.w3c.dom.Element#setAttributeNS(java.lang.String, java.lang.String, java.lang.String)
     */
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        element.setAttributeNS(namespaceURI, qualifiedName, value);
    }

    /**
     * @param newAttr
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Element#setAttributeNode(org.w3c.dom.Attr)
     */
    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        return element.setAttributeNode(newAttr);
    }

    /**
     * @param newAttr
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Element#setAttributeNodeNS(org.w3c.dom.Attr)
     */
    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        return element.setAttributeNodeNS(newAttr);
    }

    /**
     * @param idAttr
     * @param isId
     * @throws DOMException
     * @see org.w3c.dom.Element#setIdAttributeNode(org.w3c.dom.Attr, boolean)
     */
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        element.setIdAttributeNode(idAttr, isId);
    }

    /**
     * @param namespaceURI
     * @param localName
     * @param isId
     * @throws DOMException
     * @see org.w3c.dom.Element#setIdAttributeNS(java.lang.String, java.lang.String, boolean)
     */
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        element.setIdAttributeNS(namespaceURI, localName, isId);
    }

    /**
     * @param name
     * @param isId
     * @throws DOMException
     * @see org.w3c.dom.Element#setIdAttribute(java.lang.String, boolean)
     */
    public void setIdAttribute(String name, boolean isId) throws DOMException {
        element.setIdAttribute(name, isId);
    }

    /**
     * @return
     * @see org.w3c.dom.Element#getSchemaTypeInfo()
     */
    public TypeInfo getSchemaTypeInfo() {
        return element.getSchemaTypeInfo();
    }

    /**
     * @param key
     * @return
     * @see org.w3c.dom.Node#getUserData(java.lang.String)
     */
    public Object getUserData(String key) {
        return element.getUserData(key);
    }

    /**
     * @param key
     * @param data
     * @param handler
     * @return
     * @see org.w3c.dom.Node#setUserData(java.lang.String, java.lang.Object, org.w3c.dom.UserDataHandler)
     */
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return element.setUserData(key, data, handler);
    }

    /**
     * @param feature
     * @param version
     * @return
     * @see org.w3c.dom.Node#getFeature(java.lang.String, java.lang.String)
     */
    public Object getFeature(String feature, String version) {
        return element.getFeature(feature, version);
    }

    /**
     * @param arg
     * @return
     * @see org.w3c.dom.Node#isEqualNode(org.w3c.dom.Node)
     */
    public boolean isEqualNode(Node arg) {
        return element.isEqualNode(arg);
    }

    /**
     * @param prefix
     * @return
     * @see org.w3c.dom.Node#lookupNamespaceURI(java.lang.String)
     */
    public String lookupNamespaceURI(String prefix) {
        return element.lookupNamespaceURI(prefix);
    }

    /**
     * @param namespaceURI
     * @return
     * @see org.w3c.dom.Node#isDefaultNamespace(java.lang.String)
     */
    public boolean isDefaultNamespace(String namespaceURI) {
        return element.isDefaultNamespace(namespaceURI);
    }

    /**
     * @param namespaceURI
     * @return
     * @see org.w3c.dom.Node#lookupPrefix(java.lang.String)
     */
    public String lookupPrefix(String namespaceURI) {
        return element.lookupPrefix(namespaceURI);
    }

    /**
     * @param other
     * @return
     * @see org.w3c.dom.Node#isSameNode(org.w3c.dom.Node)
     */
    public boolean isSameNode(Node other) {
        return element.isSameNode(other);
    }

    /**
     * @param textContent
     * @throws DOMException
     * @see org.w3c.dom.Node#setTextContent(java.lang.String)
     */
    public void setTextContent(String textContent) {
        element.setTextContent(textContent);
    }

    /**
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#getTextContent()
     */
    public String getTextContent() {
        return element.getTextContent();
    }

    /**
     * @param other
     * @return
     * @see org.w3c.dom.Node#compareDocumentPosition(org.w3c.dom.Node)
     */
    public short compareDocumentPosition(Node other) {
        return element.compareDocumentPosition(other);
    }

    /**
     * @return
     * @see org.w3c.dom.Node#getBaseURI()
     */
    public String getBaseURI() {
        return element.getBaseURI();
    }

    /**
     * Get the value of the first node in this element's child nodes with Node type 3 (TEXT_NODE)
     * 
     * @return value of the first child node with type TEXT_NODE or null
     */
    public String getFirstTextNodeValue() {
        final NodeList nodeList = element.getChildNodes();
        if(nodeList == null)  {
            return null;
        }

        // Only direct children are checked. The first TEXT_NODE wins, so for mixed content only
        // the text before the first child element is returned, and CDATA sections are skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                return node.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Print debug output to the logger
     * @param node base node to search in and start
     * @param prefix prefix on every output line
     */
    public static void printDebugOutput(Node node, String prefix) {
        // The prefix records the path from the start node, for example "rootN0A1" means the second
        // attribute of the first child node.
        LOGGER.info(prefix + ": " + node.getNodeType() + ", " + node.getNodeName() + ", " + node.getNodeValue());
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                final Node attributeNode = attributes.item(i);
                // Attribute nodes are visited recursively so that their values and any text
                // children are logged as well.
                printDebugOutput(attributeNode, prefix + "A" + i);
            }
        }
        // Recursion depth follows the tree depth, so very deep documents can exhaust the stack.
        NodeList childNodes = node.getChildNodes();
        if (childNodes != null) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                final Node childNode = childNodes.item(i);
                printDebugOutput(childNode, prefix + "N" + i);
            }
        }
    }

}

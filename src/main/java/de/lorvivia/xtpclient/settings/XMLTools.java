/*
 * Validates settings XML against bundled XML Schemas and rewrites it with bundled XSLT stylesheets
 * loaded from the classpath. migrateSettings chains the per-version stylesheets through transform,
 * which wraps a resource path and raw bytes as StreamSources for transformOrThrow. A failure at
 * any step yields null, and every later step passes that null on. validateSettings picks a schema
 * by version and hands it to validate, which reports problems as a string instead of throwing.
 * Stylesheets may import settingsVersionMatching.xsl, which the nested resolver serves from the
 * classpath.
 */
package de.lorvivia.xtpclient.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class XMLTools
{
	private static final Logger logger = Logger.getLogger(XMLTools.class.getName());

	/**
	 * Maps only the import name settingsVersionMatching.xsl to its classpath resource; returning
	 * null for any other href leaves resolution to the XSLT processor's default behaviour.
	 */
	private static class SettingsURIResolver implements URIResolver
	{
		private static final String VERSION_MATCHING = "/de/lorvivia/xtpclient/res/xslt/settingsVersionMatching.xsl";
		private static final String VERSION_MATCHING_IMPORT = "settingsVersionMatching.xsl";

		@Override
		public
		Source resolve(String href, String base) throws TransformerException
		{
			if (VERSION_MATCHING_IMPORT.equals(href))
			{
				return new StreamSource(XMLTools.class.getResourceAsStream(VERSION_MATCHING) );
			}

			return null;
		}
	}
	/**
	 * Classpath paths of the schemas validateSettings chooses from; versions 6 to 9 all share the
	 * version 6 schema.
	 */
	private static final String SETTINGS_SCHEMA_V5 = "/de/lorvivia/xtpclient/res/xslt/version5.xsd";
	private static final String SETTINGS_SCHEMA_V6 = "/de/lorvivia/xtpclient/res/xslt/version6.xsd";
	private static final String SETTINGS_SCHEMA_V10 = "/de/lorvivia/xtpclient/res/xslt/version10.xsd";
	private static final String SETTINGS_SCHEMA_V11 = "/de/lorvivia/xtpclient/res/xslt/version11.xsd";
	private static final String SETTINGS_SCHEMA_V12 = "/de/lorvivia/xtpclient/res/xslt/version12.xsd";

	/**
	 * Classpath paths of the migration stylesheets, each moving settings XML up one version,
	 * except the first, which lifts versions 0 to 5 straight to 6.
	 */
	public static final String SETTINGS_XSL_VERSION_X_TO_6 = "/de/lorvivia/xtpclient/res/xslt/settingsToVersion6.xsl";
	public static final String SETTINGS_XSL_VERSION_6_TO_7 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion6to7.xsl";
	public static final String SETTINGS_XSL_VERSION_7_TO_8 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion7to8.xsl";
	public static final String SETTINGS_XSL_VERSION_8_TO_9 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion8to9.xsl";
	public static final String SETTINGS_XSL_VERSION_9_TO_10 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion9to10.xsl";
	public static final String SETTINGS_XSL_VERSION_10_TO_11 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion10to11.xsl";
	public static final String SETTINGS_XSL_VERSION_11_TO_12 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion11to12.xsl";
	public static final String SETTINGS_XSL_VERSION_12_TO_13 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion12to13.xsl";
	public static final String SETTINGS_XSL_VERSION_13_TO_14 = "/de/lorvivia/xtpclient/res/xslt/settingsVersion13to14.xsl";

    public static final String SKINS_XSL_VERSION_1_TO_2 = "/de/lorvivia/xtpclient/res/xslt/skinVersion1To2.xsl";

	/**
	 * @return null if valid, textual error message if invalid
	 */
	public static String validate(Source xsdSource, Source xmlSource)
	{
		try
		{
			// A new SchemaFactory and Schema are built on every call, so nothing is shared between
			// validations.
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(xsdSource);
			Validator validator = schema.newValidator();
			// do not resolve external DTDs referenced by the validated document
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.validate(xmlSource);
		}
		catch (SAXException e)
		{
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "XML validation failed!", e);
			// Covers both malformed XML and schema violations; toString keeps the exception class
			// name alongside the message.
			return e.toString();
		}
		catch (IOException ex)
		{
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "Validation file not found.", ex);
			return ex.getMessage();
		}

		if (logger.isLoggable(Level.INFO))
			logger.log(Level.INFO, "XML validation was successful.");
		return null;
	}

	public static byte[] transformOrThrow(Source xslSource, Source xmlSource) throws TransformerException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TransformerFactory factory = TransformerFactory.newInstance();
		// Factories that do not recognise this attribute throw IllegalArgumentException; that is
		// logged at FINE and the transform goes ahead without the restriction.
		try
		{
			// do not resolve external DTDs referenced by the transformed document
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		}
		catch (IllegalArgumentException e)
		{
			logger.log(Level.FINE, "Transformer factory does not support restricting external DTD access", e);
		}
		// Set before newTransformer so that imports inside the stylesheet resolve through
		// SettingsURIResolver.
		factory.setURIResolver(new SettingsURIResolver() );
		Transformer transformer = factory.newTransformer(xslSource);
		long start = System.nanoTime();
		transformer.transform(xmlSource, new StreamResult(baos) );
		// Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,750,000 ns is logged as
		// 2 ms.
		logger.log(Level.INFO, "Transform duration: " + (System.nanoTime() - start) / 1000000 + " ms");

		return baos.toByteArray();
	}

	/**
	 * Same as transformOrThrow, but a TransformerException is logged at SEVERE and turned into a
	 * null result.
	 */
	public static byte[] transform(Source xslSource, Source xmlSource)
	{
		try
		{
			return transformOrThrow(xslSource, xmlSource);
		}
		catch (TransformerException e)
		{
			logger.log(Level.SEVERE, "TransformerException thrown", e);
			return null;
		}
	}

	public static byte[] transform(String xslString, byte[] settingsData)
	{
		// Null input gives null output, which lets a failed step in migrateSettings carry through
		// the remaining steps.
		if (settingsData == null)
			return null;
		Source xmlStream = new StreamSource( new ByteArrayInputStream(settingsData) );
		Source xslStream = new StreamSource( XMLTools.class.getResourceAsStream(xslString) );
		return transform(xslStream, xmlStream);
	}

	public static String validateSettings(int version, byte[] settingsData)
	{
		StreamSource settingsStream = new StreamSource(new ByteArrayInputStream(settingsData) );

		// Versions without a case here, including 13, 14 and anything below 5, reach the message
		// below rather than returning null.
		switch(version)
		{
			case 5:
				return validate(new StreamSource( XMLTools.class.getResourceAsStream(SETTINGS_SCHEMA_V5)), settingsStream);
			case 6:
			case 7:
			case 8:
			case 9:
				return validate(new StreamSource( XMLTools.class.getResourceAsStream(SETTINGS_SCHEMA_V6)), settingsStream);
			case 10:
				return validate(new StreamSource( XMLTools.class.getResourceAsStream(SETTINGS_SCHEMA_V10)), settingsStream);
			case 11:
				return validate(new StreamSource( XMLTools.class.getResourceAsStream(SETTINGS_SCHEMA_V11)), settingsStream);
			case 12:
				return validate(new StreamSource( XMLTools.class.getResourceAsStream(SETTINGS_SCHEMA_V12)), settingsStream);
		}

		return "No Schema for this settings version (" + version + ") found.";
	}

	public static byte[] migrateSettings(int settingsVersion, byte[] settingsData)
	{
		byte[] transformed = settingsData;

		// The cases have no break, so execution starts at the stored version and applies every
		// later stylesheet in order up to 14. For example, version 11 runs 11to12, 12to13 and
		// 13to14, while version 14 returns the input unchanged.
		switch (settingsVersion)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_X_TO_6, transformed);
			case 6:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_6_TO_7, transformed);
			case 7:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_7_TO_8, transformed);
			case 8:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_8_TO_9, transformed);
			case 9:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_9_TO_10, transformed);
			case 10:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_10_TO_11, transformed);
			case 11:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_11_TO_12, transformed);
			case 12:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_12_TO_13, transformed);
			case 13:
				transformed = XMLTools.transform(XMLTools.SETTINGS_XSL_VERSION_13_TO_14, transformed);
			case 14:
				// current version, no further migration needed
				break;
			// Negative versions and versions above 14 cannot be migrated and give null, the same
			// result as a failed transformation.
			default:
				logger.severe("Can't migrate settings from version " + settingsVersion);
				return null;
		}

		return transformed;
	}
}

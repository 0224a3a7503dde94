/*
 * Posts hand-built SOAP 1.1 requests over HttpURLConnection and reads the answers with a kXML pull
 * parser. Each public method creates an empty holder, passes it to call along with the operation
 * name and body XML, then wraps or returns the holder once call has filled it. call is the only
 * network path: it sends the envelope, streams the reply, and turns faults, parse errors, a
 * missing result element and non-200 codes into IOException. Each call opens its own connection,
 * so instances share nothing but the URL.
 */
package com.pelmeno.ecommerce.service;

import android.util.Log;

import com.pelmeno.ecommerce.ksoap.response.AccessProducts;
import com.pelmeno.ecommerce.ksoap.response.GetProductsResult;
import com.pelmeno.ecommerce.ksoap.response.GetRfidProductsResult;
import com.pelmeno.ecommerce.ksoap.response.Product;
import com.pelmeno.ecommerce.ksoap.response.ProductCategory;
import com.pelmeno.ecommerce.ksoap.response.ProductGroup;
import com.pelmeno.ecommerce.ksoap.response.ProductGroups;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** SOAP 1.1 client of the product web service. */
public class PelmeNoWebService {
	private static final String TAG = "PelmeNoWebService";
	private static final String NS = "http://pelmeno.com/ecommerce/";

	private final String url;

	public PelmeNoWebService(String url) {
		this.url = url;
	}

	public GetProductsResult getProducts(Date date) throws IOException {
		ProductGroups groups = new ProductGroups();
		call("GetProducts", dateXml(date), groups, null, null);
		return new GetProductsResult(groups);
	}

	public GetRfidProductsResult getRfidProducts(Date date) throws IOException {
		List<Product> products = new ArrayList<Product>();
		call("GetRfidProducts", dateXml(date), null, products, null);
		return new GetRfidProductsResult(products);
	}

	public AccessProducts retrievePrepaidAccessProducts() throws IOException {
		AccessProducts access = new AccessProducts();
		call("RetrievePrepaidAccessProducts", "", null, null, access);
		return access;
	}

	/**
	 * A new formatter on each call means no SimpleDateFormat instance is shared between threads;
	 * Locale.US keeps the digits ASCII, and the date is written in the default time zone.
	 */
	private static String dateXml(Date date) {
		return "<date>" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + "</date>";
	}

	/** Posts one envelope for op and adds what the answer lists to the given holders; throws on any failure. */
	private void call(String op, String innerXml, ProductGroups groups, List<Product> products,
			AccessProducts access) throws IOException {
		Log.d(TAG, "call " + op + " " + url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", NS + op);
			OutputStream out = c.getOutputStream();
			// For GetProducts the body is a GetProducts element in the service namespace wrapping
			// the date element; the bytes are UTF-8 to match the Content-Type header.
			out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
					+ op + " xmlns=\"" + NS + "\">" + innerXml + "</" + op + "></soap:Body></soap:Envelope>").getBytes("UTF-8"));
			out.close();
			// Reading the code sends the request, so the body must be written and closed first.
			int code = c.getResponseCode();
			// A non-200 answer is still parsed from the error stream, so a SOAP fault can report
			// its faultstring instead of only the code; the error stream is null when the answer
			// has no body.
			InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
			if (in == null) {
				throw new IOException(op + ": HTTP " + code);
			}
			boolean found = false;
			try {
				XmlPullParser p = new KXmlParser();
				// With namespaces on, getName returns local names, so elements match by bare name
				// whatever their prefix.
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				p.setInput(in, null);
				ProductGroup group = null;
				ProductCategory category = null;
				// Elements are matched by name at any depth and only start tags count; each
				// Product goes to the latest ProductCategory seen in this answer, or to products
				// if none has been seen yet.
				for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
					if (e != XmlPullParser.START_TAG) {
						continue;
					}
					String n = p.getName();
					if ("faultstring".equals(n)) {
						throw new IOException(op + ": SOAP fault: " + p.nextText());
					} else if ((op + "Result").equals(n)) {
						// Without op + "Result" in the answer the call fails after parsing, even
						// on HTTP 200.
						found = true;
					} else if ("ProductGroup".equals(n)) {
						group = new ProductGroup(p.getAttributeValue(null, "name"));
						groups.add(group);
					} else if ("ProductCategory".equals(n)) {
						category = new ProductCategory(p.getAttributeValue(null, "name"));
						group.getProductCategories().add(category);
					} else if ("Product".equals(n)) {
						(category != null ? category.getProducts() : products).add(new Product(p.getAttributeValue(null, "id"),
								p.getAttributeValue(null, "name"), p.getAttributeValue(null, "price")));
					} else if ("AccessProduct".equals(n)) {
						access.add(new AccessProducts.AccessProduct(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "name"),
								p.getAttributeValue(null, "validFrom"), p.getAttributeValue(null, "validTo")));
					}
				}
			} catch (XmlPullParserException e) {
				throw new IOException(op + ": HTTP " + code + ", unreadable answer", e);
			} finally {
				in.close();
			}
			// Checked only after the whole answer has been read and the stream closed; a fault has
			// already thrown inside the loop.
			if (code != 200 || !found) {
				throw new IOException(op + ": HTTP " + code + (found ? "" : ", no " + op + "Result"));
			}
		} finally {
			c.disconnect();
		}
	}
}

/*
 * Builds an IFS Monord issue message from a counter JSON file into a stream, then parses the
 * stream with JDOM to check the list header, the clearing total, the order number, the event state
 * and the payee country. It builds the message a second time with a JPY amount to check that the
 * total is written without decimals.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;

/** The IFS Monord issue message built from the counter's JSON file. */
public class PostalUnionMessageWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsTheIssueMessage() throws Exception {
		File json = tmp.newFile("cc.json");
		// FILLER1.1 carries the payee's country; AMOUNT is a string with one decimal place.
		FileUtils.writeStringToFile(json, "{\"TRANBRANCH\":\"11005293\",\"CURRENCY\":\"USD\",\"AMOUNT\":\"1234.5\","
				+ "\"OWNREF\":\"J20A00010001ORN1\",\"PAYER_NAME\":\"ZHANG SAN\",\"PAYEE_NAME\":\"JOHN DOE\",\"FILLER1.1\":\"FR\"}", "UTF-8");
		StreamImpl stream = new StreamImpl();
		// The list id is passed in and is the return value.
		assertEquals("L0001", PostalUnionMessageWriter.createCCMessage(json.getPath(), "L0001", stream, "ORG0001", "DST0001"));

		// The stream bytes are decoded with the platform's default charset before the XML is
		// parsed.
		Element root = new SAXBuilder().build(new StringReader(new String(stream.toByteArray()))).getRootElement();
		assertEquals("Monord", root.getName());
		assertEquals("3.13.000", root.getAttributeValue("IFSVersion"));
		Element list = root.getChild("ListDetails");
		assertEquals("ORG0001", list.getAttributeValue("OriginID"));
		assertEquals("DST0001", list.getAttributeValue("DestinationID"));
		assertEquals("L0001", list.getAttributeValue("ListID"));
		assertEquals("OR", list.getAttributeValue("Product"));
		// "1234.5" in USD is written with two decimals, "1234.50".
		assertEquals("1234.50", root.getChild("Clearing").getAttributeValue("TotalAmount"));
		Element order = root.getChild("Order");
		assertEquals("J20A00010001ORN1", order.getAttributeValue("No"));
		assertEquals("CC", order.getChild("Event").getAttributeValue("StateCd"));
		// The FILLER1.1 value from the JSON appears as the payee address country.
		assertEquals("FR", order.getChild("OrderDetails").getChild("Details").getChild("Customers").getChild("Payee")
				.getChild("Address").getAttributeValue("Country"));

		// Yen amounts are whole units, with no decimal point.
		FileUtils.writeStringToFile(json, FileUtils.readFileToString(json, "UTF-8").replace("USD", "JPY").replace("1234.5", "5000"), "UTF-8");
		// A new stream, so the second message is not written after the first.
		stream = new StreamImpl();
		PostalUnionMessageWriter.createCCMessage(json.getPath(), "L0002", stream, "ORG0001", "DST0001");
		assertEquals("5000", new SAXBuilder().build(new StringReader(new String(stream.toByteArray()))).getRootElement()
				.getChild("Clearing").getAttributeValue("TotalAmount"));
	}
}

/*
 * Flattens a received RESORD XML message into nested maps of strings. The constructor hands the
 * XML to AbsReceiveMessageResolver, and getXmlResultMap then walks the inherited rootElement. It
 * builds one map of header values ("IFSCommonMap") and one flat map per Order child
 * ("IFSOrderList"). Keys record the path to each value: "." comes before an attribute name, "_"
 * joins nested element names, and "[i]" marks the position of a repeated ID element. LinkedHashMap
 * is used throughout, so keys iterate in the order the code visits the XML.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jdom2.Element;
import org.sss.util.ContainerUtils;

/**
 * 接收的 RESORD 报文 处理
 */
public class ResordMessageResolver extends AbsReceiveMessageResolver {
	static final Log log = LogFactory.getLog(ResordMessageResolver.class);

	/**
	 * The raw XML goes only to the superclass. getXmlResultMap dereferences the inherited
	 * rootElement with no null check, so that field must already hold the message root when the
	 * method is called.
	 */
	public ResordMessageResolver(String xml) {
		super(xml);
	}

	/**
	 * Reads each Order's sections in a fixed order: Event, PreprocReason, Notification, Payment,
	 * Reimbursement. A section whose element is missing adds no keys, so callers must treat an
	 * absent key as "element not present". Each attribute is passed to the inherited put helper,
	 * so how a missing attribute is stored is decided there.
	 */
	@Override
	public Map<String, Object> getXmlResultMap() {
		// Top-level result. It only ever holds "IFSCommonMap", "IFSOrderListSize" and
		// "IFSOrderList", and the values have mixed types (a map, an Integer, a list of maps).
		Map<String, Object> monordMap = new LinkedHashMap<String, Object>();

		// Header values that appear once per message, kept apart from the per-order maps.
		Map<String, String> commonMap = new LinkedHashMap<String, String>();
		//FileUTCDT
		Element fileUTCDTElement = this.rootElement.getChild("FileUTCDT");
		// The two header timestamps go to getElementDateTime without a null check. If FileUTCDT or
		// FileLCLDT is missing, that helper receives null, unlike the guarded timestamps further
		// down.
		put(commonMap, "FileUTCDT", getElementDateTime(fileUTCDTElement));
		//FileLCLDT
		Element fileLCLDTElement = this.rootElement.getChild("FileLCLDT");
		put(commonMap, "FileLCLDT", getElementDateTime(fileLCLDTElement));
		//ListDetails
		Element listDetailsElement = this.rootElement.getChild("ListDetails");
		// Without ListDetails, none of the "ListDetails.*" keys are written. Attribute names,
		// including Y and M, are copied into the key exactly as they appear in the XML.
		if (listDetailsElement != null) {
			put(commonMap, "ListDetails.OriginID", listDetailsElement.getAttributeValue("OriginID"));
			put(commonMap, "ListDetails.DestinationID", listDetailsElement.getAttributeValue("DestinationID"));
			put(commonMap, "ListDetails.ListID", listDetailsElement.getAttributeValue("ListID"));
			put(commonMap, "ListDetails.Product", listDetailsElement.getAttributeValue("Product"));
			put(commonMap, "ListDetails.ProductType", listDetailsElement.getAttributeValue("ProductType"));
			put(commonMap, "ListDetails.Y", listDetailsElement.getAttributeValue("Y"));
			put(commonMap, "ListDetails.M", listDetailsElement.getAttributeValue("M"));
			put(commonMap, "ListDetails.NoOfEvents", listDetailsElement.getAttributeValue("NoOfEvents"));
		}
		// The header map is stored even when it ends up empty, so "IFSCommonMap" is always present
		// in the result.
		monordMap.put("IFSCommonMap", commonMap);

		//Order
		List<Element> orderElementList = this.rootElement.getChildren("Order");
		// JDOM's getChildren returns an empty list rather than null when there are no Order
		// children. In that case the size is 0 and "IFSOrderList" is an empty list.
		if (orderElementList != null) {
			// Stored as a boxed Integer, whereas the ID counts below are stored as Strings.
			// Readers must cast each one accordingly.
			monordMap.put("IFSOrderListSize", orderElementList.size());
			List<Map<String, String>> orderMapList = new ArrayList<Map<String, String>>();

			for (Element orderElement : orderElementList) {

				// One flat map per Order; the XML nesting is kept only in the key strings. A new
				// map is created for each iteration, so values never leak from one order into the
				// next.
				Map<String, String> orderMap = new LinkedHashMap<String, String>();

				// Order attributes use the "Order_" prefix directly, for example "Order_No" and
				// "Order_LocalNo".
				put(orderMap, "Order_No", orderElement.getAttributeValue("No"));
				put(orderMap, "Order_LocalNo", orderElement.getAttributeValue("LocalNo"));
				//Event
				Element eventElement = orderElement.getChild("Event");
				if (eventElement != null) {
					put(orderMap, "Order_Event.StateCd", eventElement.getAttributeValue("StateCd"));

					// OriginCd is the only attribute here that is tested before being stored; it
					// is written only when ContainerUtils.isEmpty reports it non-empty. Every
					// other attribute is passed to put whatever its value.
					String OriginCd = eventElement.getAttributeValue("OriginCd");
					if (!ContainerUtils.isEmpty(OriginCd)) {
						put(orderMap, "Order_Event.OriginCd", OriginCd);
					}

					//EvtUTCDT
					Element evtUTCDTElement = eventElement.getChild("EvtUTCDT");
					if (evtUTCDTElement != null) {
						put(orderMap, "Order_Event_EvtUTCDT", getElementDateTime(evtUTCDTElement));
					}
					//EvtLCLDT
					Element evtLCLDTElement = eventElement.getChild("EvtLCLDT");
					if (evtLCLDTElement != null) {
						put(orderMap, "Order_Event_EvtLCLDT", getElementDateTime(evtLCLDTElement));
					}
					//EvtOffice
					Element evtOfficeElement = eventElement.getChild("EvtOffice");
					// Office attributes come from the first EvtOffice child of Event, for example
					// "Order_Event_EvtOffice.Cd".
					if (evtOfficeElement != null) {
						put(orderMap, "Order_Event_EvtOffice.Cd", evtOfficeElement.getAttributeValue("Cd"));
						put(orderMap, "Order_Event_EvtOffice.Nm", evtOfficeElement.getAttributeValue("Nm"));
						put(orderMap, "Order_Event_EvtOffice.WorkingPlace", evtOfficeElement.getAttributeValue("WorkingPlace"));
					}

				}
				//PreprocReason
				Element preprocReasonElement = orderElement.getChild("PreprocReason");
				// PreprocReason and Notification are direct children of Order, not of Event, so
				// they are read even when Event is absent.
				if (preprocReasonElement != null) {
					put(orderMap, "Order_PreprocReason.Cd", preprocReasonElement.getAttributeValue("Cd"));
				}
				//Notification
				Element notificationElement = orderElement.getChild("Notification");
				if (notificationElement != null) {
					put(orderMap, "Order_Notification.Channel", notificationElement.getAttributeValue("Channel"));
					put(orderMap, "Order_Notification.DocNo", notificationElement.getAttributeValue("DocNo"));
				}
				//Payment
				Element paymentElement = orderElement.getChild("Payment");
				// Payment contributes up to four groups of keys, all prefixed "Order_Payment":
				// timestamps, Office, PaymentDetails and NonPaymentDetails. Each group is checked
				// on its own.
				if (paymentElement != null) {
					//UTCDT
					Element uTCDTElement = paymentElement.getChild("UTCDT");
					if (uTCDTElement != null) {
						put(orderMap, "Order_Payment_UTCDT", getElementDateTime(uTCDTElement));
					}
					//LCLDT
					Element lCLDTElement = paymentElement.getChild("LCLDT");
					if (lCLDTElement != null) {
						put(orderMap, "Order_Payment_LCLDT", getElementDateTime(lCLDTElement));
					}
					//Office
					Element officeElement = paymentElement.getChild("Office");
					// Address and Contacts are read only under an existing Office. A message with
					// Address but no Office therefore yields no address keys.
					if (officeElement != null) {
						put(orderMap, "Order_Payment_Office.Cd", officeElement.getAttributeValue("Cd"));
						put(orderMap, "Order_Payment_Office.Nm", officeElement.getAttributeValue("Nm"));
						//Office_Address
						Element addressElement = officeElement.getChild("Address");
						if (addressElement != null) {
							put(orderMap, "Order_Payment_Office_Address.Street", addressElement.getAttributeValue("Street"));
							put(orderMap, "Order_Payment_Office_Address.PostCode", addressElement.getAttributeValue("PostCode"));
							put(orderMap, "Order_Payment_Office_Address.City", addressElement.getAttributeValue("City"));
							put(orderMap, "Order_Payment_Office_Address.SubEntity1", addressElement.getAttributeValue("SubEntity1"));
							put(orderMap, "Order_Payment_Office_Address.SubEntity2", addressElement.getAttributeValue("SubEntity2"));
							put(orderMap, "Order_Payment_Office_Address.Country", addressElement.getAttributeValue("Country"));
						}
						//Office_Contacts
						Element contactsElement = officeElement.getChild("Contacts");
						if (contactsElement != null) {
							put(orderMap, "Order_Payment_Office_Contacts.Phone", contactsElement.getAttributeValue("Phone"));
							put(orderMap, "Order_Payment_Office_Contacts.Mobile", contactsElement.getAttributeValue("Mobile"));
							put(orderMap, "Order_Payment_Office_Contacts.Fax", contactsElement.getAttributeValue("Fax"));
							put(orderMap, "Order_Payment_Office_Contacts.Email", contactsElement.getAttributeValue("Email"));
							put(orderMap, "Order_Payment_Office_Contacts.Preference", contactsElement.getAttributeValue("Preference"));
						}
					}

					//PaymentDetails
					Element paymentDetailsElement = paymentElement.getChild("PaymentDetails");
					// Values and Payee are independent; either one may be present without the
					// other.
					if (paymentDetailsElement != null) {
						//Values
						Element valuesElement = paymentDetailsElement.getChild("Values");
						if (valuesElement != null) {
							//Paid
							Element paidElement = valuesElement.getChild("Paid");
							if (paidElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Values_Paid.Value", paidElement.getAttributeValue("Value"));
								put(orderMap, "Order_Payment_PaymentDetails_Values_Paid.CurrCd", paidElement.getAttributeValue("CurrCd"));
							}
							//Counter
							Element counterElement = valuesElement.getChild("Counter");
							if (counterElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Values_Counter.Value", counterElement.getAttributeValue("Value"));
								put(orderMap, "Order_Payment_PaymentDetails_Values_Counter.CurrCd", counterElement.getAttributeValue("CurrCd"));
							}
						}

						//Payee
						Element payeeElement = paymentDetailsElement.getChild("Payee");
						// Payee details are nested four levels deep: Order, Payment,
						// PaymentDetails, Payee. A missing element at any level skips everything
						// below it.
						if (payeeElement != null) {
							//Name
							Element nameElement = payeeElement.getChild("Name");
							if (nameElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Payee_Name.Title", nameElement.getAttributeValue("Title"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_Name.Last", nameElement.getAttributeValue("Last"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_Name.Middle", nameElement.getAttributeValue("Middle"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_Name.First", nameElement.getAttributeValue("First"));
							}
							//BirthDate
							Element birthDateElement = payeeElement.getChild("BirthDate");
							if (birthDateElement != null) {
								// BirthDate is an element value, so it goes through
								// getElementDateTime like the other timestamps rather than being
								// read as an attribute.
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BirthDate", getElementDateTime(birthDateElement));
							}

							//BirthPlace
							Element birthPlaceElement = payeeElement.getChild("BirthPlace");
							if (birthPlaceElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BirthPlace.Cd", birthPlaceElement.getAttributeValue("Cd"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BirthPlace.Nm", birthPlaceElement.getAttributeValue("Nm"));
							}

							//ID
							List<Element> idElements = payeeElement.getChildren("ID");
							put(orderMap, "Order_Payment_PaymentDetails_Payee_ID.Size", String.valueOf(idElements.size()));
							// Index i matches the element's position in document order. This lets
							// a reader rebuild the list by looping from 0 to Size-1.
							for (int i = 0; i < idElements.size(); i++) {
								Element idElement = idElements.get(i);
								if (idElement != null) {
									put(orderMap, "Order_Payment_PaymentDetails_Payee_ID[" + i + "].TypeCd", idElement.getAttributeValue("TypeCd"));
									put(orderMap, "Order_Payment_PaymentDetails_Payee_ID[" + i + "].TypeDesc", idElement.getAttributeValue("TypeDesc"));
									put(orderMap, "Order_Payment_PaymentDetails_Payee_ID[" + i + "].No", idElement.getAttributeValue("No"));
									//Issuer
									Element issuerElement = idElement.getChild("Issuer");
									if (issuerElement != null) {
										put(orderMap, "Order_Payment_PaymentDetails_Payee_ID[" + i + "]_Issuer.Cd", issuerElement.getAttributeValue("Cd"));
										put(orderMap, "Order_Payment_PaymentDetails_Payee_ID[" + i + "]_Issuer.Nm", issuerElement.getAttributeValue("Nm"));
									}
								}
							}

							//BankAccount
							Element bankAccountElement = payeeElement.getChild("BankAccount");
							// All eight BankAccount attributes are copied whenever the element
							// exists, for example
							// "Order_Payment_PaymentDetails_Payee_BankAccount.IBAN".
							if (bankAccountElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.IBAN", bankAccountElement.getAttributeValue("IBAN"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.BankId", bankAccountElement.getAttributeValue("BankId"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.Agency", bankAccountElement.getAttributeValue("Agency"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.CentralAccountNo", bankAccountElement.getAttributeValue("CentralAccountNo"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.TaxPayerId", bankAccountElement.getAttributeValue("TaxPayerId"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.LclFgnInd", bankAccountElement.getAttributeValue("LclFgnInd"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.BusinessTypeId1", bankAccountElement.getAttributeValue("BusinessTypeId1"));
								put(orderMap, "Order_Payment_PaymentDetails_Payee_BankAccount.BusinessTypeId2", bankAccountElement.getAttributeValue("BusinessTypeId2"));
							}
							//Check
							Element checkElement = payeeElement.getChild("Check");
							if (checkElement != null) {
								put(orderMap, "Order_Payment_PaymentDetails_Payee_Check.No", checkElement.getAttributeValue("No"));
							}
						}

					}

					//NonPaymentDetails
					Element nonPaymentDetailsElement = paymentElement.getChild("NonPaymentDetails");
					if (nonPaymentDetailsElement != null) {
						put(orderMap, "Order_Payment_NonPaymentDetails.ReasonCd", nonPaymentDetailsElement.getAttributeValue("ReasonCd"));
						put(orderMap, "Order_Payment_NonPaymentDetails.ReasonDesc", nonPaymentDetailsElement.getAttributeValue("ReasonDesc"));
						put(orderMap, "Order_Payment_NonPaymentDetails.MeasureCd", nonPaymentDetailsElement.getAttributeValue("MeasureCd"));
					}
				}
				//Reimbursement
				Element reimbursementElement = orderElement.getChild("Reimbursement");
				if (reimbursementElement != null) {
					//UTCDT
					Element uTCDTElement = reimbursementElement.getChild("UTCDT");
					if (uTCDTElement != null) {
						put(orderMap, "Order_Reimbursement_UTCDT", getElementDateTime(uTCDTElement));
					}
					//LCLDT
					Element lCLDTElement = reimbursementElement.getChild("LCLDT");
					if (lCLDTElement != null) {
						put(orderMap, "Order_Reimbursement_LCLDT", getElementDateTime(lCLDTElement));
					}
					//Office
					Element officeElement = reimbursementElement.getChild("Office");
					// Same Office/Address/Contacts layout as under Payment. It is read again here
					// because the elements sit under a different parent.
					if (officeElement != null) {
						put(orderMap, "Order_Reimbursement_Office.Cd", officeElement.getAttributeValue("Cd"));
						put(orderMap, "Order_Reimbursement_Office.Nm", officeElement.getAttributeValue("Nm"));
						//Office_Address
						Element addressElement = officeElement.getChild("Address");
						if (addressElement != null) {
							put(orderMap, "Order_Reimbursement_Office_Address.Street", addressElement.getAttributeValue("Street"));
							put(orderMap, "Order_Reimbursement_Office_Address.PostCode", addressElement.getAttributeValue("PostCode"));
							put(orderMap, "Order_Reimbursement_Office_Address.City", addressElement.getAttributeValue("City"));
							put(orderMap, "Order_Reimbursement_Office_Address.SubEntity1", addressElement.getAttributeValue("SubEntity1"));
							put(orderMap, "Order_Reimbursement_Office_Address.SubEntity2", addressElement.getAttributeValue("SubEntity2"));
							put(orderMap, "Order_Reimbursement_Office_Address.Country", addressElement.getAttributeValue("Country"));
						}
						//Office_Contacts
						Element contactsElement = officeElement.getChild("Contacts");
						if (contactsElement != null) {
							put(orderMap, "Order_Reimbursement_Office_Contacts.Phone", contactsElement.getAttributeValue("Phone"));
							put(orderMap, "Order_Reimbursement_Office_Contacts.Mobile", contactsElement.getAttributeValue("Mobile"));
							put(orderMap, "Order_Reimbursement_Office_Contacts.Fax", contactsElement.getAttributeValue("Fax"));
							put(orderMap, "Order_Reimbursement_Office_Contacts.Email", contactsElement.getAttributeValue("Email"));
							put(orderMap, "Order_Reimbursement_Office_Contacts.Preference", contactsElement.getAttributeValue("Preference"));
						}
					}
					//ReimbursementDetails
					Element reimbursementDetailsElement = reimbursementElement.getChild("ReimbursementDetails");
					if (reimbursementDetailsElement != null) {
						//Values
						Element valuesElement = reimbursementDetailsElement.getChild("Values");
						if (valuesElement != null) {
							//Reimbursed
							Element reimbursedElement = valuesElement.getChild("Reimbursed");
							if (reimbursedElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Values_Reimbursed.Value", reimbursedElement.getAttributeValue("Value"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Values_Reimbursed.CurrCd", reimbursedElement.getAttributeValue("CurrCd"));
							}
							//Counter
							Element counterElement = valuesElement.getChild("Counter");
							if (counterElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Values_Counter.Value", counterElement.getAttributeValue("Value"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Values_Counter.CurrCd", counterElement.getAttributeValue("CurrCd"));
							}
						}

						//Beneficiary
						Element beneficiaryElement = reimbursementDetailsElement.getChild("Beneficiary");
						// Beneficiary is read exactly like Payee: Name, BirthDate, BirthPlace,
						// indexed IDs, BankAccount and Check.
						if (beneficiaryElement != null) {
							//Name
							Element nameElement = beneficiaryElement.getChild("Name");
							if (nameElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_Name.Title", nameElement.getAttributeValue("Title"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_Name.Last", nameElement.getAttributeValue("Last"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_Name.Middle", nameElement.getAttributeValue("Middle"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_Name.First", nameElement.getAttributeValue("First"));
							}
							//BirthDate
							Element birthDateElement = beneficiaryElement.getChild("BirthDate");
							if (birthDateElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BirthDate", getElementDateTime(birthDateElement));
							}

							//BirthPlace
							Element birthPlaceElement = beneficiaryElement.getChild("BirthPlace");
							if (birthPlaceElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BirthPlace.Cd", birthPlaceElement.getAttributeValue("Cd"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BirthPlace.Nm", birthPlaceElement.getAttributeValue("Nm"));
							}

							//ID
							List<Element> idElements = beneficiaryElement.getChildren("ID");
							put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID.Size", String.valueOf(idElements.size()));
							for (int i = 0; i < idElements.size(); i++) {
								Element idElement = idElements.get(i);
								if (idElement != null) {
									put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID[" + i + "].TypeCd", idElement.getAttributeValue("TypeCd"));
									put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID[" + i + "].TypeDesc", idElement.getAttributeValue("TypeDesc"));
									put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID[" + i + "].No", idElement.getAttributeValue("No"));
									//Issuer
									Element issuerElement = idElement.getChild("Issuer");
									if (issuerElement != null) {
										put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID[" + i + "]_Issuer.Cd", issuerElement.getAttributeValue("Cd"));
										put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_ID[" + i + "]_Issuer.Nm", issuerElement.getAttributeValue("Nm"));
									}
								}
							}
							//BankAccount
							Element bankAccountElement = beneficiaryElement.getChild("BankAccount");
							if (bankAccountElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.IBAN", bankAccountElement.getAttributeValue("IBAN"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.BankId", bankAccountElement.getAttributeValue("BankId"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.Agency", bankAccountElement.getAttributeValue("Agency"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.CentralAccountNo", bankAccountElement.getAttributeValue("CentralAccountNo"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.TaxPayerId", bankAccountElement.getAttributeValue("TaxPayerId"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.LclFgnInd", bankAccountElement.getAttributeValue("LclFgnInd"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.BusinessTypeId1", bankAccountElement.getAttributeValue("BusinessTypeId1"));
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_BankAccount.BusinessTypeId2", bankAccountElement.getAttributeValue("BusinessTypeId2"));
							}
							//Check
							Element checkElement = beneficiaryElement.getChild("Check");
							if (checkElement != null) {
								put(orderMap, "Order_Reimbursement_ReimbursementDetails_Beneficiary_Check.No", checkElement.getAttributeValue("No"));
							}
						}

					}

				}
				// The order map is added after every section has been read, so its position in the
				// list matches the Order element's position in the message.
				orderMapList.add(orderMap);
			}
			// The list always has as many entries as "IFSOrderListSize" states, because every
			// Order element adds exactly one map.
			monordMap.put("IFSOrderList", orderMapList);

			// Both branches return the same map. What differs is only whether the order entries
			// were added.
			return monordMap;
		} else {
			return monordMap;
		}
	}

}

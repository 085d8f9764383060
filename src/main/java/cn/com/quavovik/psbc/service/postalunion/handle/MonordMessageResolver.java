/*
 * Flattens a Monord message into maps. getXmlResultMap walks the root element inherited from the
 * parent resolver. Root-level dates, ListDetails and Clearing go into one common map, and each
 * Order child becomes its own map. Keys follow the element path, with '_' between element names
 * and '.' before an attribute name. Date elements collapse to one string through
 * getElementDateTime, and every value passes through the parent's put, so missing or empty
 * attributes leave no key. The result holds IFSCommonMap, IFSOrderListSize and IFSOrderList, in
 * that insertion order.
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

public class MonordMessageResolver extends AbsReceiveMessageResolver {

	static final Log logger = LogFactory.getLog(MonordMessageResolver.class);
	
	public MonordMessageResolver(String xml) {
		super(xml);
	}

	//报文解析结果 -- IFSCommonMap Map,IFSOrderList List[Map] 
	@Override
	public Map<String,Object> getXmlResultMap() {
		
		// A LinkedHashMap keeps the insertion order (common map, size, order list), so iteration
		// over the result is predictable.
		Map<String,Object> monordMap = new LinkedHashMap<String, Object>();
		
		//1.公共部分
		Map<String,String> commonMap = new LinkedHashMap<String, String>();
		// rootElement comes from the parent resolver, and getInstance picks this class only after
		// a parse of the same XML gave a root named Monord. getChild returns the first child with
		// that name, or null, which getElementDateTime turns into "" and put then skips.
		Element fileUTCDTElement = rootElement.getChild("FileUTCDT");
		put(commonMap, "FileUTCDT", getElementDateTime(fileUTCDTElement));
		Element fileLCLDTElement = rootElement.getChild("FileLCLDT");
		put(commonMap, "FileLCLDT", getElementDateTime(fileLCLDTElement));
		// Plain attributes are keyed as element name, a dot, then attribute name, so the OriginID
		// attribute of ListDetails becomes ListDetails.OriginID. ListDetails.Y and ListDetails.M
		// stay separate raw attributes and are not combined like the date elements.
		Element listDetailsElement = rootElement.getChild("ListDetails");
		if(listDetailsElement!=null){
			put(commonMap, "ListDetails.OriginID", listDetailsElement.getAttributeValue("OriginID"));
			put(commonMap, "ListDetails.DestinationID", listDetailsElement.getAttributeValue("DestinationID"));
			put(commonMap, "ListDetails.ListID", listDetailsElement.getAttributeValue("ListID"));
			put(commonMap, "ListDetails.Product", listDetailsElement.getAttributeValue("Product"));
			put(commonMap, "ListDetails.ProductType", listDetailsElement.getAttributeValue("ProductType"));
			put(commonMap, "ListDetails.Y", listDetailsElement.getAttributeValue("Y"));
			put(commonMap, "ListDetails.M", listDetailsElement.getAttributeValue("M"));
			put(commonMap, "ListDetails.NoOfEvents", listDetailsElement.getAttributeValue("NoOfEvents"));
		}
		
		// Clearing attributes are copied as text without parsing. TotalAmount and NoOfIssuedOrders
		// are not compared with the orders collected below.
		Element clearingElement = rootElement.getChild("Clearing");
		if(clearingElement!=null){
			put(commonMap, "Clearing.TotalAmount", clearingElement.getAttributeValue("TotalAmount"));
			put(commonMap, "Clearing.TransferredCurrCd", clearingElement.getAttributeValue("TransferredCurrCd"));
			put(commonMap, "Clearing.NoOfIssuedOrders", clearingElement.getAttributeValue("NoOfIssuedOrders"));
			
			// Nested date elements use '_' for the path and no attribute suffix, because all their
			// attributes merge into one value: ValueDateUTC under Clearing becomes
			// Clearing_ValueDateUTC.
			Element valueDateUTCElement = clearingElement.getChild("ValueDateUTC");
			if(valueDateUTCElement!=null){
				put(commonMap, "Clearing_ValueDateUTC", getElementDateTime(valueDateUTCElement));
			}
		}
		
		// The common map is stored even when it stays empty, so IFSCommonMap is present in every
		// result.
		monordMap.put("IFSCommonMap", commonMap);
		
		
		//2.订单部分
		List<Element> orderElementList = rootElement.getChildren("Order");
		// JDOM2's getChildren returns an empty list rather than null. This branch therefore also
		// runs with no Order children, storing a size of 0 and an empty list.
		if(orderElementList!=null){
			// The size is an Integer count of Order elements. It equals the size of IFSOrderList,
			// because each Order adds exactly one map, even a map that ends up empty.
			monordMap.put("IFSOrderListSize", orderElementList.size());
			List<Map<String,String>> orderMapList = new ArrayList<Map<String,String>>();
			for (Element orderElement : orderElementList) {
				// Each order gets a fresh map because the keys repeat across orders. Key order
				// follows the traversal below: the Order attributes, then Event, Purchase and
				// OrderDetails.
				Map<String,String> orderMap = new LinkedHashMap<String, String>();
				put(orderMap, "Order_No", orderElement.getAttributeValue("No"));
				put(orderMap, "Order_LocalNo", orderElement.getAttributeValue("LocalNo"));
				
				// Only the first Event child is read, and any further Event elements are ignored.
				// Its date children become Order_Event_EvtUTCDT and Order_Event_EvtLCLDT.
				Element eventElement = orderElement.getChild("Event");
				if(eventElement!=null){
					put(orderMap, "Order_Event.StateCd", eventElement.getAttributeValue("StateCd"));
					String OriginCd = eventElement.getAttributeValue("OriginCd");
					// OriginCd is stored only when ContainerUtils.isEmpty returns false for it, in
					// addition to put's own null and empty check.
					if(!ContainerUtils.isEmpty(OriginCd)){
						put(orderMap, "Order_Event.OriginCd", OriginCd);
					}
					Element evtUTCDTElement = eventElement.getChild("EvtUTCDT");
					if(evtUTCDTElement!=null){
						put(orderMap, "Order_Event_EvtUTCDT", getElementDateTime(evtUTCDTElement));
					}
					Element evtLCLDTElement = eventElement.getChild("EvtLCLDT");
					if(evtLCLDTElement!=null){
						put(orderMap, "Order_Event_EvtLCLDT", getElementDateTime(evtLCLDTElement));
					}
					// EvtOffice contributes three attributes, Cd, Nm and WorkingPlace, under the
					// Order_Event_EvtOffice prefix.
					Element evtOfficeElement = eventElement.getChild("EvtOffice");
					if(evtOfficeElement!=null){
						put(orderMap, "Order_Event_EvtOffice.Cd", evtOfficeElement.getAttributeValue("Cd"));
						put(orderMap, "Order_Event_EvtOffice.Nm", evtOfficeElement.getAttributeValue("Nm"));
						put(orderMap, "Order_Event_EvtOffice.WorkingPlace", evtOfficeElement.getAttributeValue("WorkingPlace"));
					}
				}
				
				// Purchase contributes only its two date children and the Office code and name.
				// Attributes on Purchase itself are not read.
				Element purchaseElement = orderElement.getChild("Purchase");
				if(purchaseElement!=null){
					Element uTCDTElement = purchaseElement.getChild("UTCDT");
					if(uTCDTElement!=null){
						put(orderMap, "Order_Purchase_UTCDT", getElementDateTime(uTCDTElement));
					}
					Element lCLDTElement = purchaseElement.getChild("LCLDT");
					if(lCLDTElement!=null){
						put(orderMap, "Order_Purchase_LCLDT", getElementDateTime(lCLDTElement));
					}
					Element officeElement = purchaseElement.getChild("Office");
					if(officeElement!=null){
						put(orderMap, "Order_Purchase_Office.Cd", officeElement.getAttributeValue("Cd"));
						put(orderMap, "Order_Purchase_Office.Nm", officeElement.getAttributeValue("Nm"));
					}
				}
				
				// OrderDetails has two independent branches, Values for amounts and Details for
				// order options and parties. Either branch may be missing without affecting the
				// other.
				Element orderDetailsElement = orderElement.getChild("OrderDetails");
				if(orderDetailsElement!=null){
					// Each amount element yields Value and CurrCd keys, and Deposited also yields
					// XchRate. For example, a Transferred element gives
					// Order_OrderDetails_Values_Transferred.Value and
					// Order_OrderDetails_Values_Transferred.CurrCd.
					Element valuesElement = orderDetailsElement.getChild("Values");
					if(valuesElement!=null){
						Element transferredElement = valuesElement.getChild("Transferred");
						if(transferredElement!=null){
							put(orderMap, "Order_OrderDetails_Values_Transferred.Value", transferredElement.getAttributeValue("Value"));
							put(orderMap, "Order_OrderDetails_Values_Transferred.CurrCd", transferredElement.getAttributeValue("CurrCd"));
						}
						Element counterElement = valuesElement.getChild("Counter");
						if(counterElement!=null){
							put(orderMap, "Order_OrderDetails_Values_Counter.Value", counterElement.getAttributeValue("Value"));
							put(orderMap, "Order_OrderDetails_Values_Counter.CurrCd", counterElement.getAttributeValue("CurrCd"));
						}
						Element depositedElement = valuesElement.getChild("Deposited");
						if(depositedElement!=null){
							put(orderMap, "Order_OrderDetails_Values_Deposited.Value", depositedElement.getAttributeValue("Value"));
							put(orderMap, "Order_OrderDetails_Values_Deposited.CurrCd", depositedElement.getAttributeValue("CurrCd"));
							put(orderMap, "Order_OrderDetails_Values_Deposited.XchRate", depositedElement.getAttributeValue("XchRate"));
						}
						Element remunerationElement = valuesElement.getChild("Remuneration");
						if(remunerationElement!=null){
							put(orderMap, "Order_OrderDetails_Values_Remuneration.Value", remunerationElement.getAttributeValue("Value"));
							put(orderMap, "Order_OrderDetails_Values_Remuneration.CurrCd", remunerationElement.getAttributeValue("CurrCd"));
						}
					}
					Element detailsElement = orderDetailsElement.getChild("Details");
					if(detailsElement!=null){
						Element orderCharacteristicsElement = detailsElement.getChild("OrderCharacteristics");
						if(orderCharacteristicsElement!=null){
							// The OrderCharacteristics flags are copied as raw attribute strings,
							// with no parsing or defaulting, so an absent flag means no key rather
							// than a false value.
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.AddresseeOnly", orderCharacteristicsElement.getAttributeValue("AddresseeOnly"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.NotifyPayee", orderCharacteristicsElement.getAttributeValue("NotifyPayee"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.FreeOfCharge", orderCharacteristicsElement.getAttributeValue("FreeOfCharge"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.PosteRestante", orderCharacteristicsElement.getAttributeValue("PosteRestante"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.Message", orderCharacteristicsElement.getAttributeValue("Message"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.SecretCode", orderCharacteristicsElement.getAttributeValue("SecretCode"));
							put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics.FeesCode", orderCharacteristicsElement.getAttributeValue("FeesCode"));
							
							// Declaration sits under OrderCharacteristics, so its keys add a
							// _Declaration segment, ending in _OrderCharacteristics_Declaration.Cd
							// and .Nm.
							Element declarationElement = orderCharacteristicsElement.getChild("Declaration");
							if(declarationElement!=null){
								put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics_Declaration.Cd", declarationElement.getAttributeValue("Cd"));
								put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics_Declaration.Nm", declarationElement.getAttributeValue("Nm"));
							}
							// ValidUntil is a date element, so it is stored under a key with no
							// attribute suffix.
							Element validUntilElement = orderCharacteristicsElement.getChild("ValidUntil");
							if(validUntilElement!=null){
								put(orderMap, "Order_OrderDetails_Details_OrderCharacteristics_ValidUntil", getElementDateTime(validUntilElement));
							}
						}
						
						// Sender and Payee are read with the same pattern, and their keys differ
						// only in the Sender/Payee segment. Payee has no BirthDate, BirthPlace or
						// ID handling, so those keys exist only for Sender.
						Element customersElement = detailsElement.getChild("Customers");
						if(customersElement!=null){
							// Only the first Sender and the first Payee under Customers are read.
							Element senderElement = customersElement.getChild("Sender");
							if(senderElement!=null){
								Element nameElement = senderElement.getChild("Name");
								if(nameElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Name.Title", nameElement.getAttributeValue("Title"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Name.Last", nameElement.getAttributeValue("Last"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Name.Middle", nameElement.getAttributeValue("Middle"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Name.First", nameElement.getAttributeValue("First"));
								}
								
								Element addressElement = senderElement.getChild("Address");
								if(addressElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.Street", addressElement.getAttributeValue("Street"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.PostCode", addressElement.getAttributeValue("PostCode"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.City", addressElement.getAttributeValue("City"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.SubEntity1", addressElement.getAttributeValue("SubEntity1"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.SubEntity2", addressElement.getAttributeValue("SubEntity2"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Address.Country", addressElement.getAttributeValue("Country"));
								}
								
								// BirthDate goes through getElementDateTime like the other date
								// elements. Without a T attribute, its value is just Y, M and D
								// run together.
								Element birthDateElement = senderElement.getChild("BirthDate");
								if(birthDateElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BirthDate", getElementDateTime(birthDateElement));
								}
								
								Element birthPlaceElement = senderElement.getChild("BirthPlace");
								if(birthPlaceElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BirthPlace.Cd", birthPlaceElement.getAttributeValue("Cd"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BirthPlace.Nm", birthPlaceElement.getAttributeValue("Nm"));
								}
								
								// Every ID child of Sender is read, not only the first. The count
								// is stored as a string under ID.Size, and "0" is non-empty, so
								// that key is present even when there are no ID elements.
								List<Element> idElements = senderElement.getChildren("ID");
								put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID.Size", String.valueOf(idElements.size()));
								for(int i=0;i<idElements.size();i++){
									Element idElement = idElements.get(i);
									if(idElement!=null){
										// The loop index goes inside the key, so two ID children
										// give _ID[0].TypeCd and _ID[1].TypeCd. An absent
										// attribute leaves a gap at that index, while Size still
										// counts the element.
										put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID["+i+"].TypeCd", idElement.getAttributeValue("TypeCd"));
										put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID["+i+"].TypeDesc", idElement.getAttributeValue("TypeDesc"));
										put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID["+i+"].No", idElement.getAttributeValue("No"));
										Element issuerElement = idElement.getChild("Issuer");
										if(issuerElement!=null){
											// Issuer keys put the index before an '_' path
											// segment, for example _ID[1]_Issuer.Cd.
											put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID["+i+"]_Issuer.Cd", issuerElement.getAttributeValue("Cd"));
											put(orderMap, "Order_OrderDetails_Details_Customers_Sender_ID["+i+"]_Issuer.Nm", issuerElement.getAttributeValue("Nm"));
										}
									}
								}
								
								Element contactsElement = senderElement.getChild("Contacts");
								if(contactsElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Contacts.Phone", contactsElement.getAttributeValue("Phone"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Contacts.Mobile", contactsElement.getAttributeValue("Mobile"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Contacts.Fax", contactsElement.getAttributeValue("Fax"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Contacts.Email", contactsElement.getAttributeValue("Email"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_Contacts.Preference", contactsElement.getAttributeValue("Preference"));
								}
								
								Element bankAccountElement = senderElement.getChild("BankAccount");
								if(bankAccountElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.IBAN", bankAccountElement.getAttributeValue("IBAN"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.BankId", bankAccountElement.getAttributeValue("BankId"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.Agency", bankAccountElement.getAttributeValue("Agency"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.CentralAccountNo", bankAccountElement.getAttributeValue("CentralAccountNo"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.TaxPayerId", bankAccountElement.getAttributeValue("TaxPayerId"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.LclFgnInd", bankAccountElement.getAttributeValue("LclFgnInd"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.BusinessTypeId1", bankAccountElement.getAttributeValue("BusinessTypeId1"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Sender_BankAccount.BusinessTypeId2", bankAccountElement.getAttributeValue("BusinessTypeId2"));
								}
							
							}//Order_OrderDetails_Details_Customers_Sender_xxxx 结束
							
							Element payeeElement = customersElement.getChild("Payee");
							if(payeeElement!=null){
								Element nameElement = payeeElement.getChild("Name");
								if(nameElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Name.Title", nameElement.getAttributeValue("Title"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Name.Last", nameElement.getAttributeValue("Last"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Name.Middle", nameElement.getAttributeValue("Middle"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Name.First", nameElement.getAttributeValue("First"));
								}
								
								Element addressElement = payeeElement.getChild("Address");
								if(addressElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.Street", addressElement.getAttributeValue("Street"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.PostCode", addressElement.getAttributeValue("PostCode"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.City", addressElement.getAttributeValue("City"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.SubEntity1", addressElement.getAttributeValue("SubEntity1"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.SubEntity2", addressElement.getAttributeValue("SubEntity2"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Address.Country", addressElement.getAttributeValue("Country"));
								}
								
								Element contactsElement = payeeElement.getChild("Contacts");
								if(contactsElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Contacts.Phone", contactsElement.getAttributeValue("Phone"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Contacts.Mobile", contactsElement.getAttributeValue("Mobile"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Contacts.Fax", contactsElement.getAttributeValue("Fax"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Contacts.Email", contactsElement.getAttributeValue("Email"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_Contacts.Preference", contactsElement.getAttributeValue("Preference"));
								}
								
								// Payee BankAccount keys mirror the Sender ones attribute for
								// attribute. Code that reads one side can swap the Sender/Payee
								// segment to read the other.
								Element bankAccountElement = payeeElement.getChild("BankAccount");
								if(bankAccountElement!=null){
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.IBAN", bankAccountElement.getAttributeValue("IBAN"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.BankId", bankAccountElement.getAttributeValue("BankId"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.Agency", bankAccountElement.getAttributeValue("Agency"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.CentralAccountNo", bankAccountElement.getAttributeValue("CentralAccountNo"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.TaxPayerId", bankAccountElement.getAttributeValue("TaxPayerId"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.LclFgnInd", bankAccountElement.getAttributeValue("LclFgnInd"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.BusinessTypeId1", bankAccountElement.getAttributeValue("BusinessTypeId1"));
									put(orderMap, "Order_OrderDetails_Details_Customers_Payee_BankAccount.BusinessTypeId2", bankAccountElement.getAttributeValue("BusinessTypeId2"));
								}
							
							}//Order_OrderDetails_Details_Customers_Payee_xxxx 结束
						}
						
					}
					
				}
				//Order_OrderDetails 结束
				
				orderMapList.add(orderMap);
			}//Order 结束
			// The list keeps the document order of the Order elements, so index n matches the n-th
			// Order child.
			monordMap.put("IFSOrderList", orderMapList);
		}
		
		// Callers cast the values back, as main in the parent does: IFSCommonMap to
		// Map<String,String> and IFSOrderList to List<Map<String,String>>, while IFSOrderListSize
		// is an Integer.
		return monordMap;
	}
}

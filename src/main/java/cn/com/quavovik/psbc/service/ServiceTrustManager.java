/*
 * Keeps one shared AbsServiceConfig per service, each constructed eagerly during class
 * initialization from the trust.properties resource name and a lowercase section key. Every field
 * is public, static and non-final, so all callers share the same instances and any caller can
 * replace one; what a config reads with its name pair is determined inside AbsServiceConfig.
 */
package cn.com.quavovik.psbc.service;

public class ServiceTrustManager {
	public static final String TrustPropertyName = "trust.properties";
	public static final int Trust_Package_Head_Size = 8;
	/**
	 * The config fields are created in declaration order on first use of a non-constant field; if
	 * any constructor throws, initialization fails and later access to any of them raises
	 * NoClassDefFoundError.
	 */
	public static AbsServiceConfig WesternUnionConfig = new AbsServiceConfig(TrustPropertyName,
			"westernunion");
	public static AbsServiceConfig CoinStarConfig = new AbsServiceConfig(TrustPropertyName,
			"coinstar");
	public static AbsServiceConfig MoneyGramConfig = new AbsServiceConfig(TrustPropertyName,
			"moneygram");
	public static AbsServiceConfig InternationalBillConfig = new AbsServiceConfig(TrustPropertyName,
			"internationalbill");
	public static AbsServiceConfig BankPostalConfig = new AbsServiceConfig(TrustPropertyName,
			"bankpostal");
	public static AbsServiceConfig CleanCollectionConfig = new AbsServiceConfig(TrustPropertyName,
			"cleancollection");
	public static AbsServiceConfig PostalUnionConfig = new AbsServiceConfig(TrustPropertyName,
			"postalunion");
	public static AbsServiceConfig RiaConfig = new AbsServiceConfig(TrustPropertyName, "ria");
	public static AbsServiceConfig EuroConfig = new AbsServiceConfig(TrustPropertyName, "euro");
	public static AbsServiceConfig SpecialConfig = new AbsServiceConfig(TrustPropertyName, "special");
	
	/**
	 * From here the keys do not follow the field names: BranchConfig uses "jgtb", CompanyConfig
	 * "cmpy" and TellerConfig "gygl".
	 */
	public static AbsServiceConfig BranchConfig = new AbsServiceConfig(TrustPropertyName,"jgtb"); 
	public static AbsServiceConfig CompanyConfig = new AbsServiceConfig(TrustPropertyName,"cmpy");
	public static AbsServiceConfig GjjsConfig = new AbsServiceConfig(TrustPropertyName,"gjjs");
	public static AbsServiceConfig TellerConfig = new AbsServiceConfig(TrustPropertyName,"gygl");
	public static AbsServiceConfig ZjqsConfig= new AbsServiceConfig(TrustPropertyName,"zjqs");
	public static AbsServiceConfig GjywConfig= new AbsServiceConfig(TrustPropertyName,"gjyw");
	public static AbsServiceConfig SwdConfig= new AbsServiceConfig(TrustPropertyName,"swd") ;
	
	public static AbsServiceConfig MasterCardConfig= new AbsServiceConfig(TrustPropertyName,"mastercard"); 
	public static AbsServiceConfig RhqzConfig = new AbsServiceConfig(TrustPropertyName,"rhqz");
	public static AbsServiceConfig CipsConfig = new AbsServiceConfig(TrustPropertyName,"cips");
	/**
	 * Uses the key "swift", not "swt".
	 */
	public static AbsServiceConfig SwtConfig = new AbsServiceConfig(TrustPropertyName,"swift");
	
	public static AbsServiceConfig MonConfig = new AbsServiceConfig(TrustPropertyName,"monitor");
}

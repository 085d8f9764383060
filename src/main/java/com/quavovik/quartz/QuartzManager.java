/*
 * Registers and starts named cron-scheduled jobs, with one public static method per job class, all
 * leading into the private createQuartz. Each public method first rejects a name already present
 * in the static quartMap. It then stores the caller's ICallback in the job class's static callback
 * field, and only then asks createQuartz to build a MyQuartz from the job class, cron string and
 * name, record it under that name and start it with run. The map and the callback fields are the
 * only shared state, and one name space covers every job kind. Each method reports its result as a
 * boolean, and because every body sits inside a try that catches Exception, none lets an Exception
 * escape to its caller.
 */
package com.quavovik.quartz;

import com.quavovik.quartz.job.AnalyseMsgFileJob;
import com.quavovik.quartz.job.AnalyseXMLFileJob;
import com.quavovik.quartz.job.AutoAcqJiZhangMsgJob;
import com.quavovik.quartz.job.CallStatusInterfaceJob;
import com.quavovik.quartz.job.CfcAnalyseTXTFileJob;
import com.quavovik.quartz.job.Cips711Job;
import com.quavovik.quartz.job.Cips713Job;
import com.quavovik.quartz.job.CipsFileDownloadJob;
import com.quavovik.quartz.job.CipsFileUploadJob;
import com.quavovik.quartz.job.CipsGjjFileUploadJob;
import com.quavovik.quartz.job.CipsSendRequestJob;
import com.quavovik.quartz.job.CoinstarAnalyseSTFileJob;
import com.quavovik.quartz.job.CoinstarFileImportJob;
import com.quavovik.quartz.job.CpschkJob;
import com.quavovik.quartz.job.DsjDdlFileJob;
import com.quavovik.quartz.job.DsjFileJob;
import com.quavovik.quartz.job.FxqFileJob;
import com.quavovik.quartz.job.Jnwb072Job;
import com.quavovik.quartz.job.JnwbLoginJob;
import com.quavovik.quartz.job.JnwbLogoutJob;
import com.quavovik.quartz.job.LjsCheckAccount1Job;
import com.quavovik.quartz.job.LjsCheckAccountFile1Job;
import com.quavovik.quartz.job.LjsCheckAccountFile1Merge1Job;
import com.quavovik.quartz.job.LjsCheckAccountFile2Job;
import com.quavovik.quartz.job.LjsCheckAccountFile3Job;
import com.quavovik.quartz.job.LjsCheckAccountFile4Job;
import com.quavovik.quartz.job.LjsCheckAccountFile5Job;
import com.quavovik.quartz.job.LjsCheckAccountFile6Job;
import com.quavovik.quartz.job.LjsUploadCheckAccountFileJob;
import com.quavovik.quartz.job.MasterCardCheckFileJob;
import com.quavovik.quartz.job.MasterCardFileDownloadJob;
import com.quavovik.quartz.job.MasterCardFileUploadJob;
import com.quavovik.quartz.job.MoneyGramAnalyseSTFileJob;
import com.quavovik.quartz.job.MoneyGramCodeTabelQueryJob;
import com.quavovik.quartz.job.MoneyGramFileImportJob;
import com.quavovik.quartz.job.MoveWIPFileJob;
import com.quavovik.quartz.job.ProcessRiaAckMessageJob;
import com.quavovik.quartz.job.ProcessStatusNotifyJob;
import com.quavovik.quartz.job.RiaCalculateBalanceJob;
import com.quavovik.quartz.job.SndWarningMsgJob;
import com.quavovik.quartz.job.WesternUnionAnalyseSTFileJob;
import com.quavovik.quartz.job.WesternUnionFileImportJob;
import com.quavovik.quartz.job.ZjqsFileJob;
import com.quavovik.quartz.job.createCertificateExpiredWarnJob;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

/**
 * Holds only static members, so the registry and the callbacks it installs are shared by all code
 * that calls these methods within one class loader.
 */
public class QuartzManager {

	/**
	 * Each catch block writes the exception here and also prints its stack trace to standard
	 * error, so one failure shows up in both places.
	 */
	final static Log log = LogFactory.getLog(QuartzManager.class);
	/**
	 * Maps a schedule name to its MyQuartz. Entries are added only by createQuartz and nothing in
	 * this class removes one, so once a name is recorded, every later create call with that name
	 * returns false for as long as the class is loaded.
	 */
	private static Map<String, MyQuartz> quartMap = new HashMap<String, MyQuartz>();

	/**
	 * Shows the pattern every create method repeats: the name check, the callback assignment, then
	 * delegation to createQuartz. The method returns true only when createQuartz returns true.
	 */
	public static boolean createCallStatusInterfaceQuartz(String quartzName, String cron, ICallback callback) {
		try {
			// The check runs before anything is changed, so a rejected call leaves both the map
			// and the job's callback untouched. For example, a second call with the name "status"
			// returns false here, and the field still holds the first call's callback.
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			// The callback is stored on the job class itself, not per name, and it is set before
			// createQuartz is called, so the field already holds the new value when run starts the
			// schedule.
			CallStatusInterfaceJob.callback = callback;
			return createQuartz(quartzName, cron, CallStatusInterfaceJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow for ProcessStatusNotifyJob. A false result does not tell the caller whether the
	 * name was taken or the start failed.
	 */
	public static boolean createProcessStatusNotifyQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			ProcessStatusNotifyJob.callback = callback;
			return createQuartz(quartzName, cron, ProcessStatusNotifyJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Names are shared across job kinds: if "notify" was already used for ProcessStatusNotifyJob,
	 * this method returns false and ProcessRiaAckMessageJob is not scheduled under that name.
	 */
	public static boolean createProcessRiaAckMessageQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			ProcessRiaAckMessageJob.callback = callback;
			return createQuartz(quartzName, cron, ProcessRiaAckMessageJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}

	public static boolean createLjsCheckAccount1Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			// Replaces any callback an earlier call left on LjsCheckAccount1Job, including one
			// whose start later failed inside createQuartz, because the field belongs to the
			// class, not to a schedule.
			LjsCheckAccount1Job.callback = callback;

			return createQuartz(quartzName, cron, LjsCheckAccount1Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Calling this twice with different names, say "wu1" then "wu2", creates two schedules of the
	 * same job class, while WesternUnionFileImportJob.callback holds only the second call's
	 * callback.
	 */
	public static boolean createWesternUnionFileImportQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			WesternUnionFileImportJob.callback = callback;
			return createQuartz(quartzName, cron, WesternUnionFileImportJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The cron string is not examined in this class, so an unusable expression shows up only if
	 * MyQuartz or its run method throws, which createQuartz turns into false.
	 */
	public static boolean createWesternUnionAnalyseSTFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			WesternUnionAnalyseSTFileJob.callback = callback;
			return createQuartz(quartzName, cron, WesternUnionAnalyseSTFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Schedules CoinstarAnalyseSTFileJob under the given name, using the same duplicate check as
	 * every other method here.
	 */
	public static boolean createCoinstarAnalyseSTFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CoinstarAnalyseSTFileJob.callback = callback;
			return createQuartz(quartzName, cron, CoinstarAnalyseSTFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A null callback is stored as given, since nothing here checks it before the assignment.
	 */
	public static boolean createMoneyGramAnalyseSTFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MoneyGramAnalyseSTFileJob.callback = callback;
			return createQuartz(quartzName, cron, MoneyGramAnalyseSTFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * This method schedules MoneyGramCodeTabelQueryJob, which sends the code-table query to the
	 * MoneyGram host and then calls the callback.
	 */
	public static boolean createMoneyGramCodetabelQueryQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MoneyGramCodeTabelQueryJob.callback = callback;
			return createQuartz(quartzName, cron, MoneyGramCodeTabelQueryJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The value returned is the one createQuartz computes: true only after run has returned
	 * without an exception.
	 */
	public static boolean createRiaCalculateBalanceQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			RiaCalculateBalanceJob.callback = callback;
			return createQuartz(quartzName, cron, RiaCalculateBalanceJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Differs from the LjsCheckAccountFile methods below only in the job class whose callback it
	 * sets and which it schedules.
	 */
	public static boolean createLjsUploadCheckAccountFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsUploadCheckAccountFileJob.callback = callback;

			return createQuartz(quartzName, cron, LjsUploadCheckAccountFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}

	}
	/**
	 * The LjsCheckAccountFile1 to 6 methods each bind a different job class, so each has its own
	 * callback field, but each still needs a name not used by any other schedule.
	 */
	public static boolean createLjsCheckAccountFile1Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile1Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile1Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createLjsCheckAccountFile2Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile2Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile2Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createLjsCheckAccountFile3Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile3Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile3Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createLjsCheckAccountFile4Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile4Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile4Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createLjsCheckAccountFile5Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile5Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile5Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Last of the numbered set; as with the others, its name must differ from every name already
	 * registered, including those used by the other five.
	 */
	public static boolean createLjsCheckAccountFile6Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile6Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile6Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Schedules CoinstarFileImportJob; the import and analyse jobs for the same provider are
	 * separate classes with separate callbacks.
	 */
	public static boolean createCoinstarFileImportQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CoinstarFileImportJob.callback = callback;
			return createQuartz(quartzName, cron, CoinstarFileImportJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createMoneyGramFileImportQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MoneyGramFileImportJob.callback = callback;
			return createQuartz(quartzName, cron, MoneyGramFileImportJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * The Jnwb login, logout and 072 jobs are separate schedules, and nothing here orders them, so
	 * any sequence between them comes only from the cron strings callers pass.
	 */
	public static boolean createJnwbLoginQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			JnwbLoginJob.callback = callback;
			return createQuartz(quartzName, cron, JnwbLoginJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createJnwbLogoutQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			JnwbLogoutJob.callback = callback;
			return createQuartz(quartzName, cron, JnwbLogoutJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createJnwb072Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			Jnwb072Job.callback = callback;
			return createQuartz(quartzName, cron, Jnwb072Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createCfcAnalyseTXTFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CfcAnalyseTXTFileJob.callback = callback;
			return createQuartz(quartzName, cron, CfcAnalyseTXTFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createSndWarningMsgQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			SndWarningMsgJob.callback = callback;
			return createQuartz(quartzName, cron, SndWarningMsgJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Sets the static callback on createCertificateExpiredWarnJob, then schedules that same class,
	 * exactly as the other methods do.
	 */
	public static boolean createCertificateExpiredWarnQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			createCertificateExpiredWarnJob.callback = callback;
			return createQuartz(quartzName, cron, createCertificateExpiredWarnJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Upload and download for MasterCard are independent schedules, each with its own callback
	 * field and name.
	 */
	public static boolean createMasterCardFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MasterCardFileUploadJob.callback = callback;
			return createQuartz(quartzName, cron, MasterCardFileUploadJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createMasterCardFileDownloadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MasterCardFileDownloadJob.callback = callback;
			return createQuartz(quartzName, cron, MasterCardFileDownloadJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	public static boolean createCpschkQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CpschkJob.callback = callback;
			return createQuartz(quartzName, cron, CpschkJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createMasterCardCheckFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MasterCardCheckFileJob.callback = callback;
			return createQuartz(quartzName, cron, MasterCardCheckFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Builds the schedule for whichever job class a public method passes in, records it, then
	 * starts it. Because put comes before run, a name whose run throws stays in quartMap and this
	 * returns false; a retry with that name is then rejected by the caller's containsKey check, so
	 * a fresh name is needed.
	 */
	private static boolean createQuartz(String quartzName, String cron, Class jobClass) {
		try {
			// The raw Class is passed on unchanged; MyQuartz receives the job class, the cron
			// string and the name in that order.
			MyQuartz q = new MyQuartz(jobClass, cron, quartzName);
			// Recording before starting keeps a started schedule reachable by name. put would
			// overwrite an existing entry, but each public caller has already ruled that out with
			// containsKey.
			quartMap.put(quartzName, q);
			// True is returned only if run completes without throwing.
			q.run();
			return true;
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Cips 下行文件下载调度
	 */
	public static boolean createCipsFileDownloadQuartz(String quartzName, String cron, ICallback callback) {
		// Same check, assign and schedule flow, bound to CipsFileDownloadJob.
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CipsFileDownloadJob.callback = callback;
			return createQuartz(quartzName, cron, CipsFileDownloadJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Cips 文件上行调度
	 */
	public static boolean createCipsFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CipsFileUploadJob.callback = callback;
			return createQuartz(quartzName, cron, CipsFileUploadJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets the callback on FxqFileJob and schedules that class under the given name.
	 */
	public static boolean createFxqFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			FxqFileJob.callback = callback;
			return createQuartz(quartzName, cron, FxqFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createCipsGjjFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CipsGjjFileUploadJob.callback = callback;
			return createQuartz(quartzName, cron, CipsGjjFileUploadJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Cips711Job and Cips713Job below are distinct classes, so their callbacks are set
	 * independently.
	 */
	public static boolean createCips711Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			Cips711Job.callback = callback;
			return createQuartz(quartzName, cron, Cips711Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createAnalyseXMLFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			AnalyseXMLFileJob.callback = callback;
			return createQuartz(quartzName, cron, AnalyseXMLFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createCips713Quartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			Cips713Job.callback = callback;
			return createQuartz(quartzName, cron, Cips713Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Schedules AnalyseMsgFileJob, a different class from AnalyseXMLFileJob above, with its own
	 * callback field.
	 */
	public static boolean createAnalyseMsgFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			AnalyseMsgFileJob.callback = callback;
			return createQuartz(quartzName, cron, AnalyseMsgFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createCipsSendRequestQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			CipsSendRequestJob.callback = callback;
			return createQuartz(quartzName, cron, CipsSendRequestJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Binds ZjqsFileJob, the same class used by createZjsShxbDZFileQuartz below.
	 */
	public static boolean createZjqsDZFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			ZjqsFileJob.callback = callback;
			return createQuartz(quartzName, cron, ZjqsFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createZjsShxbDZFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			// Writes the same ZjqsFileJob.callback field as createZjqsDZFileUploadQuartz, so
			// whichever of the two ran last decides the stored callback, even when their schedule
			// names differ.
			ZjqsFileJob.callback = callback;
			return createQuartz(quartzName, cron, ZjqsFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createDsjFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			DsjFileJob.callback = callback;
			return createQuartz(quartzName, cron, DsjFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * DsjDdlFileJob is a separate class from DsjFileJob above, so the two keep separate callbacks.
	 */
	public static boolean createDsjDdlFileUploadQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			DsjDdlFileJob.callback = callback;
			return createQuartz(quartzName, cron, DsjDdlFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean createAutoAcqJiZhangMsgQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			AutoAcqJiZhangMsgJob.callback = callback;
			return createQuartz(quartzName, cron, AutoAcqJiZhangMsgJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Binds LjsCheckAccountFile1Merge1Job, a class separate from LjsCheckAccountFile1Job, so it
	 * has its own callback field.
	 */
	public static boolean createLjsCheckAccountFile1MergeQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			LjsCheckAccountFile1Merge1Job.callback = callback;
			return createQuartz(quartzName, cron, LjsCheckAccountFile1Merge1Job.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Like the rest, this only ever adds a new name; it never removes or replaces an existing
	 * schedule.
	 */
	public static boolean createMoveWIPFileQuartz(String quartzName, String cron, ICallback callback) {
		try {
			if (quartMap.containsKey(quartzName)) {
				return false;
			}
			MoveWIPFileJob.callback = callback;
			return createQuartz(quartzName, cron, MoveWIPFileJob.class);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}
	}
}

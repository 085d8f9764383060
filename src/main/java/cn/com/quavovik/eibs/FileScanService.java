/*
 * Polls a directory for .txt and .sf2 files for as long as the shared IState says to continue,
 * reading each file fully into memory and passing it to a callback as a stream; a true result
 * leads to deleting the file. Paths whose deletion failed are remembered and only their deletion
 * is retried on later passes, so the callback never sees them again. service2 starts a background
 * thread that sleeps until the state stops and returns a callback that moves a file into a
 * directory. In both loops, getContinued decides when to end and sleep sets the pace between
 * passes.
 */
package cn.com.quavovik.eibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class FileScanService {

	static final Log log = LogFactory.getLog(FileScanService.class);
	
	/**
	 * service implement 1.
	 * @param state
	 * @param path
	 * @param callback
	 * 
	 * @eservice $FileScanService service1 state path callback
	 * @template IState.init/IState.stop,path/String,ICallback.callback
	 */
	public static final void service1(final IState state,final String path,final ICallback callback){
		log.info("begin service1");
		// An entry is removed once a later pass manages to delete the file.
		Set<String> processedUndeleted = new HashSet<String>(); // 已处理但未能删除的文件
		while(state.getContinued()){
			log.info("path:"+path);
			// The false flag keeps the listing to the directory itself. It is rescanned on every
			// pass, so files added later are picked up.
			Collection<File> files = org.apache.commons.io.FileUtils.listFiles(new File(path), new String[]{"txt", "sf2"}, false);
			log.info("file.size"+files.size());
			for(File file:files){
				log.info(file.getAbsolutePath());
				// Already handed to the callback, so only the delete is retried and the file is
				// skipped.
				if (processedUndeleted.contains(file.getAbsolutePath())) {
					if (file.delete()) {
						processedUndeleted.remove(file.getAbsolutePath());
					}
					continue;
				}
				try{
					// Buffering the whole file and closing it before the callback runs gives the
					// callback a stream that does not depend on the file, and leaves no open
					// handle when delete is tried.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					FileInputStream fin = new FileInputStream(file);
					try{
						IOUtils.copy(fin, bos);
					}finally{
						IOUtils.closeQuietly(fin);
					}
					// The callback's result is cast to Boolean. A different type, or a null that
					// fails unboxing below, throws and is logged, and the file stays for the next
					// pass.
					Boolean result = (Boolean) callback.invoke(new StreamImpl(new ByteArrayInputStream(bos.toByteArray())));
					log.info("Callback result is :"+result);
					//delete file
					if(result && !file.delete()){
						processedUndeleted.add(file.getAbsolutePath());
						log.warn("file processed but not deleted:" + file.getAbsolutePath());
					}
				}catch(Exception e){
					// A failure on one file is logged and the loop goes on with the next file.
					log.info("",e);
				}
			}
			state.sleep();
		}
		log.info("end service1");
	}
	
	/**
	 * waiting the call service stop flag modified.
	 * @param state --change stop flag.
	 * @return
	 * 
	 * @eservice $FileScanService service2 state
	 * @template IState
	 * @callback args 2 type String,tye string
	 */
	public static final ICallback service2(final IState state){
		// The thread is already running when the caller receives the callback.
		ServiceThread st = new ServiceThread(state);
		st.start();
		return new ICallback(){
			@Override
			public Object invoke(Object... args) {
				// args[0] is the source file path and args[1] the target directory.
				return st.callback((String) args[0],(String) args[1]);
			}
		};
	}
	
	static class ServiceThread extends Thread {
		IState state;
		
		ServiceThread(IState state) {
			state.setStopCallback(new IState.IStopCallback(){
				@Override
				public void stop() {
					stopService();
				}			
			});
			this.state = state;
		}
		/**
		 * The true flag creates the directory if it is missing. Any failure, such as a missing
		 * source or an existing target file, returns false instead of throwing.
		 */
		boolean callback(String fromPath,String toPath){
			try{
				org.apache.commons.io.FileUtils.moveFileToDirectory(new File(fromPath), new File(toPath), true);
				return true;
			}catch(Exception e){
				return false;
			}
		}
		void stopService(){
			log.info("call stop services.");
		}

		@Override
		public void run() {
			while(state.getContinued()){
				state.sleep();
			}
				
			log.info("end service2.");
		}
		
		
	}
}

package com.quavovik.cips;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Standalone check of an MQ client connection: it puts one message on a queue and then gets it
 * back from the same queue.
 */
public class MQSample
{

    static final String sccsid = "819";

    private static final String qManager = "QMUMBFEA"; // Name of the queue manager

    private static final String qName = "SYSTEM.DEFAULT.LOCAL.QUEUE"; // Name of the queue

    public static void main(String[] args)
    {

        // =============================================================================================
    	Hashtable properties = new Hashtable();
    	properties.put("hostname", "203.0.113.30");//输入MQ安装的IP地址
    	properties.put("port", new Integer(1424));
    	properties.put("channel", "EXAMPLE.SVRCONN");
    	properties.put("CCSID", new Integer(819));

    	// =============================================================================================

		MQQueueManager qMgr = null;
		MQQueue queue = null;

        try
        {

            // Create an object representing the queue manager to use
            {
                System.out.println("Connecting to queue manager: " + qManager);
                qMgr = new MQQueueManager(qManager,properties);
            }

            // Set up the option on the queue
            int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF | // Open queue to get messages.
                MQConstants.MQOO_OUTPUT; // Open queue to write messages.

            // Now access the queue, using the openOptions
            System.out.println("Accessing queue: " + qName);
            // The queue is opened for both input and output so the same handle can put the message
            // and then get it.
            queue = qMgr.accessQueue(qName, openOptions);

			MQMessage msg = new MQMessage();
			// writeUTF adds a two-byte length prefix, so the message must be read with readUTF.
			msg.writeUTF("Hello, World!");

            // Set up the put message options
           	MQPutMessageOptions pmo = new MQPutMessageOptions();

            System.out.println("Sending a message...");
            queue.put(msg, pmo);

            // Create new messages and GMO to retrieve the messages
            MQMessage rcvMessage = new MQMessage();
            // Default get options do not wait, so the get throws MQException if no message is on
            // the queue.
            MQGetMessageOptions gmo = new MQGetMessageOptions();

            System.out.println("...and getting the message back again");
            // Read the message
            queue.get(rcvMessage, gmo);

            // readUTF() reverses the effect of the corresponding DataOutput.writeUTF.
            String msgText = rcvMessage.readUTF();
            System.out.println("The message is: " + msgText);

			System.out.println("Closing the queue");
			queue.close();

			System.out.println("Disconnecting from the Queue Manager");
			qMgr.disconnect();

			System.out.println("Done!");
		}
		catch (MQException ex)
		{
			System.out
					.println("A WebSphere MQ Error occured : Completion Code "
							+ ex.completionCode + " Reason Code " + ex.reasonCode);
			ex.printStackTrace();

			// Walks the cause chain so that linked exceptions underneath the MQException are
			// printed too.
			for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
				System.out.println("... Caused by ");
				t.printStackTrace();
			}
		}
		catch (java.io.IOException ex)
		{
			System.out.println("An IOException occured whilst writing to the message buffer: " +
					ex);
		}
		finally
		{
			try
			{
				if (queue != null && queue.isOpen())
					queue.close();
			}
			catch (MQException ex)
			{
				ex.printStackTrace();
			}
			try
			{
				if (qMgr != null && qMgr.isConnected())
					qMgr.disconnect();
			}
			catch (MQException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}

package com.meldelix.sdk.push.adm;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.core.util.Log;

/**
 * This implements the Message Receiver for the ADM messages.
 */
public class ADMMessageReceiverImpl extends ADMMessageReceiver {

    private static final String TAG = ADMMessageReceiverImpl.class.getSimpleName();

    /** Class name of the ADM entry point.*/
    public static final String ADM_CLASSNAME = "com.amazon.device.messaging.ADM";

    /** Class name of the job based ADM message handler base. */
    public static final String ADMV2_HANDLER = "com.amazon.device.messaging.ADMMessageHandlerJobBase";

    /** JobId to use to register the ADMMessageHandlerJobBaseImpl with the JobScheduler. */
    private static final int MESSAGE_HANDLER_JOB_ID = 1578953463;

    /**
     * Constructor. This Constructor uses ADMMessageHandlerJobBaseImpl implementation where possible; after
     * verifying that the proclaimed ADM jar does support jobs by checking for the class definition
     * of ADM and ADMMessageHandlerJobBase.
     */
    public ADMMessageReceiverImpl() {
        // The legacy handler is always passed to super as the fallback; the job handler is added
        // on top only when its classes resolve.
        super(ADMMessageHandlerImpl.class);
        // Check by class lookup whether the job based handler is present in the ADM library.
        if (isClassAvailable(ADM_CLASSNAME) && isClassAvailable(ADMV2_HANDLER)) {
            // Register the ADMMessageHandlerJobBaseImpl with the JobScheduler.
            registerJobServiceClass(ADMMessageHandlerJobBaseImpl.class, MESSAGE_HANDLER_JOB_ID);
            Log.d(TAG, "Receiver is using message handler implementation of ADMMessageHandlerJobBase");
        } else {
            Log.d(TAG, "Receiver is using legacy message handler implementation of ADMMessageHandlerBase");
        }
    }

    /**
     * Returns false only for ClassNotFoundException; other errors raised during the lookup
     * propagate to the caller.
     */
    private boolean isClassAvailable(String className) {
        boolean rc;
        try
        {
            Class.forName(className);
            rc = true;
        }
        catch(ClassNotFoundException e)
        {
            rc = false;
        }

        return rc;
    }
}

/*
 * Sends one request and blocks its own thread until a reply, an error or the time limit. run
 * serializes the request to UTF-8 JSON, splits it into JSON blocks and queues it on the proxy
 * module under a random message id, then waits on WAIT_LOCK. processResponse, abortWithError, a
 * send failure, the timeout or an interrupt each store a response through setResponseReadyLocked,
 * where the first one wins and wakes the waiter. Callers read getResponse once isResponseReady is
 * true; failures arrive as an ErrorRuntimeObject rather than a thrown exception.
 */
package com.company.product.socket.sending;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.CollectionUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

@Getter
public abstract class SendingMessageCallHandler extends Thread implements MessageResponseHandler {

    private Object request;
    /**
     * Target type that IncomingMessageUtils converts the reply parts into.
     */
    private Class returnedClass;
    private String messageId;
    private String actionMethod;
    private int maxWaitTime;

    /**
     * Written after response and file name, so a thread that sees true through isResponseReady
     * also sees the values stored before it.
     */
    private volatile boolean responseReady = false;
    private Object response;
    private String responseCustomFileName;

    /**
     * Two hours in milliseconds (2 * 60 * 60 * 1000 = 7,200,000), used when the given wait time is
     * zero or negative.
     */
    private static final int MAX_WAIT_TIME = 2 * 60 * 60 * 1000;

    private final Object WAIT_LOCK = new Object();

    public SendingMessageCallHandler(Object request, Class returnedClass, String actionMethod, int maxWaitTime) {
        this.request = request;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        this.messageId = UUID.randomUUID().toString();
        this.maxWaitTime = (maxWaitTime > 0) ? maxWaitTime : MAX_WAIT_TIME;
    }

    /**
     * actionMethod stays null here, so the thread name shows it as "null".
     */
    public SendingMessageCallHandler(Object request, Class returnedClass, int maxWaitTime) {
        this.request = request;
        this.returnedClass = returnedClass;
        this.messageId = UUID.randomUUID().toString();
        this.maxWaitTime = (maxWaitTime > 0) ? maxWaitTime : MAX_WAIT_TIME;
    }

    @Override
    public void run() {
        setName(Lang.get("lib-socket-call.thread.processing.request", new Object[] {getId(), String.valueOf(messageId), String.valueOf(actionMethod)}));
        // A send failure becomes the response and the thread ends without waiting or logging a
        // duration.
        try {
            doSend();
        } catch (IOException e) {
            logException(e);
            setResponseReady(new ErrorRuntimeObject("", e));
            return;
        }
        long startNs = System.nanoTime();

        synchronized (WAIT_LOCK) {
            // The deadline is fixed once and remaining is recomputed on each wakeup, so spurious
            // wakeups do not extend the wait: with 30000 ms, waking at 12000 ms waits the
            // remaining 18000.
            long deadline = System.currentTimeMillis() + maxWaitTime;
            while (!responseReady) {
                long remaining = deadline - System.currentTimeMillis();
                // Also keeps wait from receiving 0, which would mean waiting with no time limit.
                if (remaining <= 0) {
                    setResponseReadyLocked(new ErrorRuntimeObject("",
                            new TimeoutException(Lang.get("lib-socket-call.sending.timeout", new Object[0]))));
                    break;
                }
                try {
                    WAIT_LOCK.wait(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the interruption is stored as the error
                    // response.
                    Thread.currentThread().interrupt();
                    setResponseReadyLocked(new ErrorRuntimeObject("", e));
                    break;
                }
            }
        }

        // Measures only the wait after sending, converted from nanoseconds: 1,500,000,000 ns gives
        // 1500 ms.
        long elapsedMs = (System.nanoTime() - startNs) / 1_000_000;
        logRequestDuration(Thread.currentThread().getId(), elapsedMs, actionMethod);
    }

    @Override
    public void processResponse(ProcessIncomingMessageRequest request){
        // Parsing happens outside WAIT_LOCK so the conversion does not hold the monitor the waiter
        // needs.
        IncomingMessageUtils.MessageWrapper wrappedMessage = IncomingMessageUtils.fromIncomingParts(request.getParts(), returnedClass, getProxyModule().getLogger());
        synchronized (WAIT_LOCK) {
            // A reply arriving after a timeout, abort or earlier reply is dropped, leaving the
            // stored file name unchanged.
            if (responseReady) {
                return;
            }
            this.responseCustomFileName = wrappedMessage.getFileName();
            setResponseReadyLocked(wrappedMessage.getMessage());
        }
    }


    /**
     * Setter of response. There is providing object, in case of error, error-wrapped object.
     * Signalize that thread is not waiting and ready to continue.
     * @param trueObjectResponse - true object response or error object response wrapping error
     */
    private void setResponseReady(Object trueObjectResponse) {
        synchronized (WAIT_LOCK){
            setResponseReadyLocked(trueObjectResponse);
        }
    }

    /**
     * Caller must hold WAIT_LOCK, since notifyAll otherwise throws IllegalMonitorStateException;
     * only the first stored value is kept.
     */
    private void setResponseReadyLocked(Object trueObjectResponse) {
        if (responseReady) {
            return;
        }
        this.response = trueObjectResponse;
        this.responseReady = true;
        WAIT_LOCK.notifyAll();
    }

    /**
     * Callable from any thread; wakes the waiting run with an error response unless one is already
     * stored.
     */
    public void abortWithError(Throwable t) {
        setResponseReady(new ErrorRuntimeObject("", t));
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    protected abstract void logException(Throwable e);

    protected abstract void logRequestDuration(long threadId, long duration, String actionMethod);

    protected abstract ObjectOutputStream getOut();

    protected void doSend() throws IOException{
        getProxyModule().putMessageToOutgoingQueue(this, prepareRequestData());
    }

    protected OutgoingMessage prepareRequestData() throws IOException{
        // The outgoing stream is checked only after the JSON is built and logged; a null stream
        // raises IOException, which run turns into an error response.
        byte[] bytes = SocketUtils.getSharedGsonInstance().toJson(request).getBytes(StandardCharsets.UTF_8);
        byte[][] blocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, bytes);
        logOutgoingMessage(bytes, messageId);
        ObjectOutputStream out = getOut();
        if (out == null) {
            throw new IOException(Lang.get("lib-socket-call.sending.no.outgoing.socket", new Object[]{messageId}));
        }
        return new OutgoingMessage()
                .setMessageId(messageId)
                .setParts(CollectionUtils.arl(new OutgoingPart[]{new OutgoingObject(blocks)}))
                .setTargetStream(out);
    }

    protected abstract void logOutgoingMessage(byte[] rawData, String messageId);



    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    /**
     * Null until isResponseReady returns true.
     */
    public Object getResponse() {
        return response;
    }

    public boolean isResponseReady() {
        return responseReady;
    }

}

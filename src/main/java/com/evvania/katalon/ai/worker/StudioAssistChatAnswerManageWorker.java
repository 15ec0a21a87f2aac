package com.evvania.katalon.ai.worker;

import com.evvania.katalon.ai.core.model.StudioAssistChatAnswerMessageFuture;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

/**
 * Waits for the answer to a question off the UI thread and hands it (or why it failed) to the consumer; a
 * cancelled answer is handed to no one, as the chat page has marked the question cancelled itself.
 */
public class StudioAssistChatAnswerManageWorker extends Thread {

    private final BiConsumer<StudioAssistChatAnswerMessage, Exception> consumer;

    private final StudioAssistChatAnswerMessageFuture answerFuture;

    private volatile boolean cancelled;

    public StudioAssistChatAnswerManageWorker(BiConsumer<StudioAssistChatAnswerMessage, Exception> consumer,
            StudioAssistChatAnswerMessageFuture answerFuture) {
        super("studio-assist-answer-worker");
        setDaemon(true);
        this.consumer = consumer;
        this.answerFuture = answerFuture;
    }

    @Override
    public void run() {
        StudioAssistChatAnswerMessage answer = null;
        Exception error = null;
        try {
            ResponseMessage response = answerFuture.getAnswer().get();
            answer = response instanceof StudioAssistChatAnswerMessage message ? message : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            error = unwrap(e);
        }
        if (!cancelled) {
            consumer.accept(answer, error);
        }
    }

    public void cancel() {
        cancelled = true;
        answerFuture.cancel();
    }

    public boolean isWorkingOnConversationAndQuestionId(String conversationId, String questionMsgId) {
        return isAlive() && answerFuture.getConversationId().equals(conversationId)
                && answerFuture.getQuestionMsgId().equals(questionMsgId);
    }

    /**
     * The assistant's own exception under the wrappers of the futures (and of the service, which wraps checked
     * exceptions in a plain runtime exception).
     */
    private static Exception unwrap(Exception e) {
        Throwable cause = e;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException
                || cause.getClass() == RuntimeException.class && cause.getCause() instanceof StudioAssistBaseException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause instanceof Exception exception ? exception : new RuntimeException(cause);
    }
}

/*
 * Sends JSON strings to a Pub/Sub topic. The constructor loads publisher.properties and throws
 * when Checker.checkCommon rejects it, so a subclass can only be created once those settings have
 * passed. publishOneTime sends one message per request, while publishMulti packs a whole list into
 * a single request. Both build a new client for the given project on each call.
 */
package jp.co.allatia.publisher;

import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.model.PublishRequest;
import com.google.api.services.pubsub.model.PublishResponse;
import com.google.api.services.pubsub.model.PubsubMessage;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.allatia.publisher.gcp.PortableConfiguration;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import com.google.common.collect.Lists;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Publisher {

    private static Logger log = LogManager.getLogger(Publisher.class);

    public abstract void publish();

    public Publisher() {
        PropertiesUtils.load(System.getenv("CONF") + File.separator + "publisher.properties");
        if (!Checker.checkCommon()) {
            throw new RuntimeException("publisher.properties設定不正、エラー情報を確認してください。");
        }
    }

    protected void publishOneTime(String message, String toTopic, String projectId) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("データ投入します。");
            log.debug("  projectId：" + projectId);
            log.debug("  toTopic：" + toTopic);
            log.debug("  json：" + message);
        }
        Pubsub pubsub = PortableConfiguration.createPubsubClient(projectId);
        PubsubMessage pubsubMessage = new PubsubMessage();
        // The text is turned into UTF-8 bytes and stored in the message's data field.
        pubsubMessage.encodeData(message.getBytes("UTF-8"));
        ImmutableList<PubsubMessage> messages = ImmutableList.of(pubsubMessage);
        PublishRequest publishRequest = new PublishRequest().setMessages(messages);
        // execute sends the request and waits for the reply, throwing IOException on failure for
        // the caller to handle.
        PublishResponse publishResponse = pubsub.projects()
                .topics().publish(toTopic, publishRequest).execute();
        if (log.isDebugEnabled()) log.debug(publishResponse);
    }

    public void publishMulti(List<String> message, String toTopic, String projectId) throws IOException {
        Pubsub pubsub = PortableConfiguration.createPubsubClient(projectId);
        List<PubsubMessage> list = Lists.newArrayList();
        for (String mess : message) {
            PubsubMessage pubsubMessage = new PubsubMessage();
            pubsubMessage.encodeData(mess.getBytes("UTF-8"));
            list.add(pubsubMessage);
        }
        // The builder keeps the list's order, so the messages go out in one request in the order
        // they were given.
        ImmutableList<PubsubMessage> messages = new ImmutableList.Builder().addAll(list).build();
        PublishRequest publishRequest = new PublishRequest().setMessages(messages);
        PublishResponse publishResponse = pubsub.projects()
                .topics().publish(toTopic, publishRequest).execute();
        if (log.isDebugEnabled()) log.debug(publishResponse);
    }
}

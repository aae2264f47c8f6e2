/*
 * Builds a Pub/Sub REST client. When PUBSUB_EMULATOR_HOST is set, the client talks to that host
 * over plain HTTP without authentication. Otherwise it talks to Google Cloud with application
 * default credentials scoped to all Pub/Sub scopes.
 */
package jp.co.allatia.publisher.gcp;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.PubsubScopes;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;

/**
 * Pub/Sub クライアントの生成. 環境変数 PUBSUB_EMULATOR_HOST があればそのホストに接続する.
 */
public class PortableConfiguration {

    private PortableConfiguration() {
    }

    public static Pubsub createPubsubClient(String projectId) throws IOException {
        String emulatorHost = System.getenv("PUBSUB_EMULATOR_HOST");
        // For the emulator, the initializer is a lambda that does nothing, so requests carry no
        // credentials. Otherwise the default credentials are loaded here, and this throws
        // IOException if none can be found.
        HttpRequestInitializer initializer = StringUtils.isNotEmpty(emulatorHost) ? request -> { }
                : GoogleCredential.getApplicationDefault().createScoped(PubsubScopes.all());
        try {
            Pubsub.Builder builder = new Pubsub.Builder(GoogleNetHttpTransport.newTrustedTransport(),
                    JacksonFactory.getDefaultInstance(), initializer).setApplicationName(projectId);
            if (StringUtils.isNotEmpty(emulatorHost)) {
                builder.setRootUrl("http://" + emulatorHost + "/");
            }
            return builder.build();
        } catch (GeneralSecurityException e) {
            // The transport's security failure is wrapped, so callers handle a single checked
            // exception type.
            throw new IOException(e);
        }
    }
}

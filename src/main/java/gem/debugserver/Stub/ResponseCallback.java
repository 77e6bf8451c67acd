/*
 * Receives one decoded stub response, typed to the expected response class.
 */
package gem.debugserver.Stub;

import gem.debugserver.Stub.StubProtocol.Response;

/**
 * Response callback
 */
public interface ResponseCallback<R extends Response> {

    void call(final R msg);

}

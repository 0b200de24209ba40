/*
 * Client for a remote IP-location gRPC service. The constructor opens a plaintext channel to the
 * given host and port and wraps it in a blocking stub. Each locateCountryCode call then sends one
 * request carrying the address and waits for the reply.
 */
package net.dratenix.geoip.rpc.client;

import io.grpc.ManagedChannelBuilder;

import net.dratenix.geoip.protobuf.LocateIpRequest;
import net.dratenix.geoip.protobuf.LocateIpResponse;
import net.dratenix.geoip.protobuf.LocateIpServiceGrpc;

public class LocateIpProxy {

    private final LocateIpServiceGrpc.LocateIpServiceBlockingStub blockingStub;
    private final String host;
    private final int port;

    public LocateIpProxy(String host, int port) {
        this.host = host;
        this.port = port;
        this.blockingStub = this.createStub(this.host, this.port);
    }

    private LocateIpServiceGrpc.LocateIpServiceBlockingStub createStub(String host, int port) {
        return LocateIpServiceGrpc.newBlockingStub(ManagedChannelBuilder.forAddress(host, port)
                .usePlaintext()
                .build());
    }

    /**
     * Blocks until the server answers; gRPC failures reach the caller as runtime exceptions thrown
     * by the stub.
     */
    public LocateIpResponse locateCountryCode(String ipAddress) {
        LocateIpRequest request = LocateIpRequest.newBuilder()
                .setIpAddress(ipAddress)
                .build();
        return this.blockingStub.locateIp(request);
    }


    public static void main(String[] args) {
        LocateIpProxy instance = new LocateIpProxy("localhost", 2000);
        // Needs the address as the first argument; with no arguments, args[0] throws.
        LocateIpResponse locateCountryCode = instance.locateCountryCode(args[0]);
        System.out.print(locateCountryCode.toString());
    }
}

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.dratenix.geoip.protobuf.LocateIpRequest;
import net.dratenix.geoip.protobuf.LocateIpResponse;
import net.dratenix.geoip.protobuf.LocateIpServiceGrpc;

/**
 * Stand-in for the outside LocateIp gRPC server that LocateIpProxy calls on localhost:2000.
 * It looks each IPv4 address up in the table of ranges it ships (stubs/ip-ranges.csv:
 * first,last,countryCode,countryName,city,cap,continent,latitude,longitude,radius); an address
 * outside every range gets an empty answer.
 * Run: java -cp "target/nojs.jar:target/lib/*" stubs/LocateIpServer.java [table]
 */
public class LocateIpServer extends LocateIpServiceGrpc.LocateIpServiceImplBase {

    private final List<String[]> ranges = new ArrayList<>();

    LocateIpServer(String table) throws Exception {
        for (String line : Files.readAllLines(Paths.get(table))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                ranges.add(line.split(",", -1));
            }
        }
    }

    static long toNumber(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        long n = 0;
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255) {
                return -1;
            }
            n = n * 256 + value;
        }
        return n;
    }

    @Override
    public void locateIp(LocateIpRequest request, StreamObserver<LocateIpResponse> responseObserver) {
        LocateIpResponse.Builder answer = LocateIpResponse.newBuilder();
        long ip;
        try {
            ip = toNumber(request.getIpAddress());
        } catch (NumberFormatException e) {
            ip = -1;
        }
        for (String[] r : ranges) {
            if (ip >= 0 && toNumber(r[0]) <= ip && ip <= toNumber(r[1])) {
                answer.setCountryCode(r[2]).setCountryName(r[3]).setCity(r[4]).setCap(r[5])
                        .setContinent(r[6]).setLatitude(r[7]).setLongitude(r[8]).setRadius(r[9]);
                break;
            }
        }
        responseObserver.onNext(answer.build());
        responseObserver.onCompleted();
    }

    public static void main(String[] args) throws Exception {
        String table = args.length > 0 ? args[0] : Paths.get("stubs", "ip-ranges.csv").toString();
        Server server = ServerBuilder.forPort(2000).addService(new LocateIpServer(table)).build().start();
        System.out.println("LocateIp stand-in on localhost:2000, table " + table);
        server.awaitTermination();
    }
}

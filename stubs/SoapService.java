/*
 * Stands in for the lead service's SOAP endpoint, https://api.example/soapservice/, which can't be
 * had here. Serves POST /soapservice/ over HTTPS on 127.0.0.1:443 with the key in
 * stubs/api.example.p12, answering SOAP 1.2 RemoteLogin and RemoteGetTodaySummary from the data
 * folder: users.csv (username,password a line) and leads.csv (username,yyyy-MM-dd,status,commission
 * a line, status accepted or rejected).
 *
 * Run from the project root: java stubs/SoapService.java [data folder]   (default: stubs/)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapService {
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String SERVICE = "http://loantree/webservices";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    static Path data;
    /** Login keys given out, each with the user who logged in with it. */
    static final Map<String, String> usersByKey = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "api.example.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/soapservice/", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = answer(in).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("SoapService: https://api.example/soapservice/ on 127.0.0.1:443, data in " + data);
    }

    /** Reads an envelope and answers by its Body's element, indented a line an element. */
    static String answer(InputStream envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node body = factory.newDocumentBuilder().parse(envelope).getElementsByTagNameNS(SOAP12, "Body").item(0);
        Node call = body.getFirstChild();
        while (call.getNodeType() != Node.ELEMENT_NODE) {
            call = call.getNextSibling();
        }
        String operation = call.getLocalName();
        String result;
        if (operation.equals("RemoteLogin")) {
            result = login(field(call, "pstrUsername"), field(call, "pstrPassword"));
        } else if (operation.equals("RemoteGetTodaySummary")) {
            result = summary(usersByKey.get(field(call, "pstrLoginKey")));
        } else {
            throw new IllegalArgumentException("unknown operation " + operation);
        }
        return "<?xml version='1.0' encoding='utf-8'?>\n<soap12:Envelope xmlns:soap12='" + SOAP12 + "'>\n <soap12:Body>\n"
                + "  <" + operation + "Response xmlns='" + SERVICE + "'>\n   <" + operation + "Result>" + result
                + "</" + operation + "Result>\n  </" + operation + "Response>\n </soap12:Body>\n</soap12:Envelope>\n";
    }

    static String field(Node call, String name) {
        Node node = ((Element) call).getElementsByTagNameNS(SERVICE, name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    /** A new key for a user and password found in users.csv, else Rejected. */
    static String login(String username, String password) throws Exception {
        for (String line : Files.readAllLines(data.resolve("users.csv"))) {
            String[] user = line.split(",", 2);
            if (user.length == 2 && user[0].equals(username) && user[1].equals(password)) {
                String key = UUID.randomUUID().toString();
                usersByKey.put(key, username);
                return key;
            }
        }
        return "Rejected";
    }

    /**
     * The user's leads dated today, how many of those were accepted, their commission, and the
     * commission of the user's accepted leads this month up to today. An unknown key gets nothing.
     */
    static String summary(String username) throws Exception {
        if (username == null) {
            return "";
        }
        LocalDate today = LocalDate.now();
        int leads = 0;
        int accepted = 0;
        BigDecimal todays = BigDecimal.ZERO;
        BigDecimal months = BigDecimal.ZERO;
        for (String line : Files.readAllLines(data.resolve("leads.csv"))) {
            String[] lead = line.split(",");
            if (lead.length != 4 || !lead[0].equals(username)) {
                continue;
            }
            LocalDate date = LocalDate.parse(lead[1]);
            boolean isAccepted = lead[2].equals("accepted");
            BigDecimal commission = new BigDecimal(lead[3]);
            if (date.equals(today)) {
                leads++;
                if (isAccepted) {
                    accepted++;
                    todays = todays.add(commission);
                }
            }
            if (isAccepted && date.withDayOfMonth(1).equals(today.withDayOfMonth(1)) && !date.isAfter(today)) {
                months = months.add(commission);
            }
        }
        return "\n    <LeadCount>" + leads + "</LeadCount>\n    <AcceptedCount>" + accepted + "</AcceptedCount>"
                + "\n    <TodaysCommission>" + todays.toPlainString() + "</TodaysCommission>"
                + "\n    <MonthsCommission>" + months.toPlainString() + "</MonthsCommission>\n   ";
    }
}

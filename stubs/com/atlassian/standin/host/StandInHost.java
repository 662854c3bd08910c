/* Stand-in host: see the class comment. */
package com.atlassian.standin.host;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.plugin.web.Condition;
import com.atlassian.standin.ao.StandInActiveObjects;
import com.atlassian.standin.bitbucket.StandInAuthenticationLoop;
import com.atlassian.standin.jira.StandInLoginService;
import com.atlassian.standin.scheduler.StandInSchedulerService;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.AnnotationMetadata;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in host: a small program that does the part of Jira, Confluence or Bitbucket that the
 * plug-in needs. It creates the host services, creates the plug-in's components for the product
 * (Spring, constructor injection), mounts what {@code atlassian-plugin.xml} declares on Jetty,
 * publishes the plug-in's enabled event, and destroys the components on {@link #stop()}.
 * <p>
 * Start: {@code mvn -q compile exec:java -Dhost.product=jira -Dhost.port=2990}.
 */
public class StandInHost {

    private static final Logger logger = LoggerFactory.getLogger(StandInHost.class);

    private static final String ANNOTATIONS = "com.atlassian.plugin.spring.scanner.annotation.component.";
    private static final Set<String> GENERIC_COMPONENTS = Set.of(
            "org.springframework.stereotype.Component", "jakarta.inject.Named", "javax.inject.Named");
    private static final List<String> PRODUCT_COMPONENTS = List.of(
            "JiraComponent", "ConfluenceComponent", "BitbucketComponent", "BambooComponent", "FecruComponent");

    private final String product;
    private final int port;
    private final String nodeId;
    private final Map<Class<?>, Object> serviceOverrides = new LinkedHashMap<>();
    private Map<String, Object> services;
    private AnnotationConfigApplicationContext context;
    private Server server;

    public StandInHost(String product, int port, String nodeId) {
        this.product = product;
        this.port = port;
        this.nodeId = nodeId;
    }

    public static void main(String[] args) throws Exception {
        String product = args.length > 0 ? args[0] : System.getProperty("host.product", "jira");
        int port = Integer.parseInt(System.getProperty("host.port", "2990"));
        StandInHost host = new StandInHost(product, port, "node-1");
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        try {
            host.start();
        } catch (Exception e) {
            logger.error("The stand-in {} host could not start", product, e);
            System.exit(1);
        }
        logger.info("Stand-in {} host listening on http://127.0.0.1:{}/ (Ctrl+C stops it)", product, host.getPort());
        host.server.join();
    }

    /** Hands the host another implementation of one of its services, before {@link #start()}. */
    public <T> StandInHost withService(Class<T> type, T service) {
        serviceOverrides.put(type, service);
        return this;
    }

    public int getPort() {
        return server == null ? port : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A plug-in component or host service by type. */
    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    public void start() throws Exception {
        System.setProperty("host.product", product);
        context = new AnnotationConfigApplicationContext();
        services = StandInServices.create(product, nodeId);
        serviceOverrides.forEach((type, override) -> {
            services.values().removeIf(type::isInstance);
            services.put(type.getName(), override);
        });
        services.forEach(context.getBeanFactory()::registerSingleton);
        StandInServices.installLookups(context);

        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.addIncludeFilter((reader, factory) -> isComponentOf(reader.getAnnotationMetadata()));
        scanner.scan("de.priritor");
        context.refresh();

        Element descriptor = readDescriptor();
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        addFilter(handler, new StandInHostFilters.RequestContextFilter());
        mountFilters(handler, descriptor);
        StandInLoginService logins = context.getBeanProvider(StandInLoginService.class).getIfAvailable();
        addFilter(handler, "bitbucket".equals(product) ? authenticationLoop(descriptor) : StandInHostFilters.login(logins));
        mountServlets(handler, descriptor);
        mountRest(handler, descriptor);
        installEntities(descriptor);
        StandInHostFilters.mountHostEndpoints(handler, product, webItems(descriptor), logins);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        System.setProperty("host.port", String.valueOf(getPort()));

        StandInServices.enablePlugin(context, descriptor.getAttribute("key"));
    }

    /** Disables the plug-in as the plug-in system does: its components are destroyed. */
    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            logger.warn("Stopping the server failed", e);
        }
        if (context != null && context.isActive()) {
            context.close();
            for (Object service : services.values()) {
                if (service instanceof AutoCloseable closeable) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        logger.warn("Closing {} failed", service, e);
                    }
                } else if (service instanceof StandInSchedulerService scheduler) {
                    scheduler.shutdown();
                }
            }
        }
    }

    private boolean isComponentOf(AnnotationMetadata metadata) {
        String own = ANNOTATIONS + StandInServices.capitalize(product) + "Component";
        if (metadata.hasAnnotation(own)) {
            return true;
        }
        boolean forSomeProduct = PRODUCT_COMPONENTS.stream().anyMatch(a -> metadata.hasAnnotation(ANNOTATIONS + a));
        return !forSomeProduct && GENERIC_COMPONENTS.stream().anyMatch(metadata::hasAnnotation);
    }

    private static Element readDescriptor() throws Exception {
        try (InputStream in = StandInHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** The descriptor's modules of one kind that apply to this product. */
    private List<Element> modules(Element descriptor, String kind) {
        List<Element> modules = new ArrayList<>();
        NodeList nodes = descriptor.getElementsByTagName(kind);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element module = (Element) nodes.item(i);
            NodeList restrictions = module.getElementsByTagName("restrict");
            boolean applies = restrictions.getLength() == 0;
            for (int r = 0; r < restrictions.getLength(); r++) {
                // Only the application attribute of a restrict element is checked here, so a
                // version range on restrict, which the Atlassian plug-in system also honours, has
                // no effect.
                applies |= product.equals(((Element) restrictions.item(r)).getAttribute("application"));
            }
            if (applies) {
                modules.add(module);
            }
        }
        return modules;
    }

    static String child(Element module, String name) {
        NodeList nodes = module.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** A component of the plug-in, or a new object of the class with its constructor injected. */
    Object instance(String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className);
        Object bean = context.getBeanProvider(type).getIfUnique();
        return bean != null ? bean : context.getAutowireCapableBeanFactory().createBean(type);
    }

    /** The tables of the descriptor's ActiveObjects entities. */
    private void installEntities(Element descriptor) throws ClassNotFoundException {
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : modules(descriptor, "ao")) {
            NodeList names = ao.getElementsByTagName("entity");
            for (int i = 0; i < names.getLength(); i++) {
                entities.add(Class.forName(names.item(i).getTextContent().trim()));
            }
        }
        context.getBean(StandInActiveObjects.class).install(List.of(), entities);
    }

    /** Bitbucket's login: its authentication loop over the descriptor's handlers. */
    private Filter authenticationLoop(Element descriptor) throws ClassNotFoundException {
        StandInAuthenticationLoop loop = new StandInAuthenticationLoop(
                instances(descriptor, "http-auth-handler", HttpAuthenticationHandler.class),
                instances(descriptor, "auth-success-handler", HttpAuthenticationSuccessHandler.class),
                instances(descriptor, "auth-failure-handler", HttpAuthenticationFailureHandler.class));
        return (req, res, chain) -> {
            StandInRequestContext.begin((HttpServletRequest) req);
            if (loop.authenticate((HttpServletRequest) req, (HttpServletResponse) res)) {
                chain.doFilter(req, res);
            }
        };
    }

    private <T> List<T> instances(Element descriptor, String kind, Class<T> type) throws ClassNotFoundException {
        List<Element> found = modules(descriptor, kind);
        found.sort(Comparator.comparingInt(m -> Integer.parseInt(m.getAttribute("weight"))));
        List<T> instances = new ArrayList<>();
        for (Element module : found) {
            instances.add(type.cast(instance(module.getAttribute("class"))));
        }
        return instances;
    }

    /** The web-items of the product with their conditions, for the user-profile page. */
    private List<StandInHostFilters.WebItem> webItems(Element descriptor) throws ClassNotFoundException {
        List<StandInHostFilters.WebItem> items = new ArrayList<>();
        for (Element item : modules(descriptor, "web-item")) {
            Element condition = (Element) item.getElementsByTagName("condition").item(0);
            Condition check = condition == null ? null : (Condition) instance(condition.getAttribute("class"));
            if (check != null) {
                // Conditions get an empty parameter map here, whereas the plug-in system passes
                // the condition's param elements to init.
                check.init(Map.of());
            }
            items.add(new StandInHostFilters.WebItem(child(item, "label"), child(item, "link"), check));
        }
        return items;
    }

    private static void addFilter(ServletContextHandler handler, Filter filter) {
        handler.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void mountFilters(ServletContextHandler handler, Element descriptor) throws Exception {
        List<Element> filters = modules(descriptor, "servlet-filter");
        // Filters are ordered by weight alone and all sit after the request-context filter and
        // before the login filter; the module's location attribute, which the plug-in system uses
        // to place a filter in the chain, is ignored here.
        filters.sort(Comparator.comparingInt(f -> Integer.parseInt(f.getAttribute("weight"))));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) instance(filter.getAttribute("class")));
            // Only the module's first url-pattern is mapped, and only for REQUEST dispatches,
            // while the plug-in system maps every url-pattern and dispatcher element the module
            // lists.
            handler.addFilter(holder, child(filter, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
            logger.info("Mounted servlet filter {} on {}", filter.getAttribute("key"), child(filter, "url-pattern"));
        }
    }

    private void mountServlets(ServletContextHandler handler, Element descriptor) throws Exception {
        for (Element servlet : modules(descriptor, "servlet")) {
            // Only the first url-pattern of a servlet module is mounted, while the plug-in system
            // mounts each url-pattern the module lists.
            String path = "/plugins/servlet" + child(servlet, "url-pattern");
            handler.addServlet(new ServletHolder((HttpServlet) instance(servlet.getAttribute("class"))), path);
            logger.info("Mounted servlet {} on {}", servlet.getAttribute("key"), path);
        }
    }

    /** Each REST module: the resources and providers of its packages, under its path and "latest". */
    private void mountRest(ServletContextHandler handler, Element descriptor) throws Exception {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (Element rest : modules(descriptor, "rest")) {
            List<Object> resources = new ArrayList<>();
            NodeList packages = rest.getElementsByTagName("package");
            for (int i = 0; i < packages.getLength(); i++) {
                for (BeanDefinition found : scanner.findCandidateComponents(packages.item(i).getTextContent().trim())) {
                    resources.add(instance(found.getBeanClassName()));
                }
            }
            for (String version : List.of(rest.getAttribute("version"), "latest")) {
                ResourceConfig config = new ResourceConfig().register(JacksonFeature.class);
                resources.forEach(config::register);
                String path = "/rest" + rest.getAttribute("path") + "/" + version + "/*";
                handler.addServlet(new ServletHolder(new ServletContainer(config)), path);
                logger.info("Mounted REST module {} on {}", rest.getAttribute("key"), path);
            }
        }
    }
}

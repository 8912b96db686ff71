package resto.db.metadata;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

import resto.utils.log4j.RestoLogger;

/**
 * Every class of the build under the package {@code resto}, scanned once from the classpath.
 */
public class ClassesRegistry {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final List<Class<?>> classes;

    public ClassesRegistry() {
        this("resto");
    }

    public ClassesRegistry(@NotNull String basePackage) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(@NotNull AnnotatedBeanDefinition beanDefinition) {
                return true;
            }
        };
        scanner.addIncludeFilter((reader, factory) -> true);
        ClassLoader loader = ClassUtils.getDefaultClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
            try {
                // Not initialized: scanning must not run static initializers.
                Class<?> c = Class.forName(definition.getBeanClassName(), false, loader);
                if (!c.isAnonymousClass() && !c.isLocalClass() && !c.isSynthetic()) {
                    found.add(c);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.warn.format(e, "Class %s cannot be loaded, left out", definition.getBeanClassName());
            }
        }
        classes = Collections.unmodifiableList(found);
    }

    /** All classes, nested ones included (anonymous and local ones not). */
    @NotNull
    public List<Class<?>> getClasses() {
        return classes;
    }

    /** The classes that extend or implement {@code cls}, abstract ones included, {@code cls} itself not. */
    @SuppressWarnings("unchecked")
    @NotNull
    public <T> Set<Class<? extends T>> getSubClasses(@NotNull Class<T> cls) {
        Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (Class<?> c : classes) {
            if (c != cls && cls.isAssignableFrom(c)) {
                result.add((Class<? extends T>) c);
            }
        }
        return result;
    }

    /** The classes carrying the annotation, directly or (for an inherited one) through a superclass. */
    @NotNull
    public Set<Class<?>> getAnnotatedClasses(@NotNull Class<? extends Annotation> annotation) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(annotation)) {
                result.add(c);
            }
        }
        return result;
    }
}

/*
 * Starts the storage service. Async is on for DeleteFile's listener, which runs on the bounded
 * executor below; the cleanup cron runs Storage.cleanupStorage on the storage.cleanup-cron
 * schedule; and the storage context's entity classes are handed on to JPA as its managed types.
 */
package com.dravanix;

import com.dravanix.storage.Storage;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypes;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
@EnableScheduling
@SpringBootApplication
public class StorageApplication {

    public static void main(String[] args) {
        SpringApplication.run(StorageApplication.class, args);
    }

    @Bean
    ThreadPoolTaskExecutor boundedEventTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(2);
        executor.setQueueCapacity(1_000);
        executor.setThreadNamePrefix("storage-event-");
        return executor;
    }

    @Bean
    SchedulingConfigurer cleanupCron(Storage storage, @Value("${storage.cleanup-cron}") String cron) {
        return registrar -> registrar.addCronTask(storage::cleanupStorage, cron);
    }

    @Bean
    PersistenceManagedTypes persistenceManagedTypes(
            @Qualifier("storageDomainEntityClasses") Set<Class<?>> storageDomainEntityClasses) {
        return PersistenceManagedTypes.of(
                storageDomainEntityClasses.stream().map(Class::getName).toList(), List.of());
    }
}

/* Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber (no registry here serves it). */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks a class whose static @SubscribeEvent methods the host registers on the game bus. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}

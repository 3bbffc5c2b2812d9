package fi.valnotia.script.app;

import fi.valnotia.script.Step;

import java.net.URI;

/**
 * HashiCorp Terraform installation utility.
 * <p>
 * This utility class provides methods for installing Terraform
 * from the official HashiCorp repository.
 * <p>
 * Example usage:
 * <pre>{@code
 * Terraform.install();
 * }</pre>
 */
public class Terraform {

    /**
     * Built once when the class loads and shared by every install() call. The signing key file
     * name and its download URL go together.
     */
    private static final Apt.Source APT_SOURCE = Apt.Source.builder("hashicorp", URI.create("https://apt.releases.hashicorp.com/"), "main")
            .setSignedBy("hashicorp.gpg", URI.create("https://apt.releases.hashicorp.com/gpg"))
            .build();

    /**
     * Install Terraform from the official HashiCorp repository.
     */
    public static void install() {
        try (Step step = Step.start("Terraform: Install")) {
            Apt.addSource(APT_SOURCE);
            // The index is refreshed after the source is added, so the terraform package is known
            // before installing.
            Apt.update();
            Apt.install("terraform");
        }
    }
}
